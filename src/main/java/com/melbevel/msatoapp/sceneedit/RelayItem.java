/*
 * Holds a relay's display name and channel; icon starts at -1 and a clone resets it there.
 */
package com.melbevel.msatoapp.sceneedit;

class RelayItem {
    int icon = -1;
    String name;
    String canal;

    public RelayItem() {

    }

    public RelayItem(String name, String canal) {
        this.name = name;
        this.canal = canal;
    }

    @Override
    public RelayItem clone() {
        return new RelayItem(name, canal);
    }
}

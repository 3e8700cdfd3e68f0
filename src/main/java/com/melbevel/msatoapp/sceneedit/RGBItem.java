/*
 * Holds an RGB output's name, channel and color components, converting the color to and from
 * six-digit hex and to an opaque Android color.
 */
package com.melbevel.msatoapp.sceneedit;

import android.graphics.Color;

class RGBItem {
    String name;
    String canal;
    int r;
    int g;
    int b;

    public RGBItem() {

    }

    public RGBItem(String name, String canal) {
        this.name = name;
        this.canal = canal;
    }

    @Override
    public RGBItem clone() {
        // Copies name and canal only; r, g and b start at zero.
        return new RGBItem(name, canal);
    }

    public void r(int r) {
        this.r = r;
    }

    public void g(int g) {
        this.g = g;
    }

    public void b(int b) {
        this.b = b;
    }

    //Returns the color in a hexadecimal format
    public String getHex() {
        String r = Integer.toString(this.r, 16);
        String g = Integer.toString(this.g, 16);
        String b = Integer.toString(this.b, 16);

        // Pads each component to two lowercase digits: r=10, g=255, b=0 gives 0aff00.
        return (r.length() < 2 ? "0" + r : r)
                + (g.length() < 2 ? "0" + g : g)
                + (b.length() < 2 ? "0" + b : b);
    }

    public void setFromHex(String hex) {
        // Reads three two-digit pairs: ff8000 sets 255, 128, 0; shorter or non-hex input throws.
        r(Integer.parseInt(hex.substring(0, 2), 16));
        g(Integer.parseInt(hex.substring(2, 4), 16));
        b(Integer.parseInt(hex.substring(4, 6), 16));
    }

    //Returns the color to be used in a view
    public int getColor() {
        return Color.argb(255, r, g, b);
    }
}

package com.melbevel.msatoapp.sceneedit;

/*
 * A simple object to hold a Name-Canal pair. Used as a Model Object for our
 * ListView items in the Dimmer Listing page
 */
class DimmerItem{

    /**
     * Key passed to the SceneCommandUtility dimmer lookups.
     */
    public String canal;
    /**
     * Label shown on the row's checkbox.
     */
    public String name;

}

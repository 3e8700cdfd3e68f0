/*
 * Callback contract with one no-argument method, called when the back button is pressed.
 */
package com.melbevel.msatoapp.helper;

public interface BackButtonListener {


    public void onBackButtonPressed();

}

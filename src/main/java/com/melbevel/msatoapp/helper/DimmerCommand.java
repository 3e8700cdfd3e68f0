/*
 * Package-private enum listing six kinds of dimmer command.
 */
package com.melbevel.msatoapp.helper;

enum DimmerCommand {ON,OFF,INVERT,DIMMER,PLUS,MINUS}

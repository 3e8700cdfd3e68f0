/*
 * Keeps package-visible collections named for relays, dimmers, IRs and RGBs, plus a scene-text
 * method.
 */
package com.melbevel.msatoapp.helper;

import java.util.ArrayList;
import java.util.HashMap;

public class SceneEditor {
    ArrayList relays;
    HashMap<String,ModuleCommand> dimmers;
    ArrayList irs;
    ArrayList rgbs;

    public String createSceneText(){
        String scene = "";
        return scene;
    }
}

/*
 * Empty package-private class, used as SceneEditor's dimmer map value type.
 */
package com.melbevel.msatoapp.helper;

class ModuleCommand {

}

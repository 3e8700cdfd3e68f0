/*
 * Builds and parses scene command strings, one object per controller IP. Objects sit in a static
 * registry keyed by IP and kept in insertion order. Each one holds dimmer and relay channel values
 * and RGB actions keyed by channel. Every IR command and its delay is stored on the first
 * registered object, tagged with its own target IP. reverseEngineerSceneString walks a scene
 * string's bracketed tokens and fills the registry, and toString turns one object's commands back
 * into that bracketed format.
 */
package com.melbevel.msatoapp.sceneedit;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SceneCommandUtility {
    private String sceneName;
    private String ip;
    /**
     * Channel to value text; adding again for the same channel replaces the earlier value, so each
     * channel appears at most once.
     */
    private HashMap<String,String> dimmerCommands = new HashMap<>();
    private HashMap<String,String> relayCommands = new HashMap<>();
    /**
     * Channel to a small map under ACTION, VALUE and EXTRA; each add replaces the whole inner map,
     * so keys set by an earlier add for that channel are dropped.
     */
    private HashMap<String,HashMap<String,String>> rgbCommands = new HashMap<>();
    private static final String RGB_COMMAND_KEY = "ACTION";
    private static final String RGB_VALUE_KEY = "VALUE";
    private static final String RGB_EXTRA_KEY = "EXTRA";
    /**
     * Ordered IR list; only the first registered object's list is filled through addIRCommand, and
     * all position-based IR methods index into that list.
     */
    private ArrayList<IRCommand> irCommands = new ArrayList<>();
    /**
     * Created lazily; insertion order makes iterator().next() return the first IP registered since
     * the last clear.
     */
    private static LinkedHashMap<String, SceneCommandUtility> sharedInstance = null;
    /**
     * Static and shared by all objects; reverseEngineerSceneString sets it to true and nothing
     * here sets it back except setEditingMode.
     */
    private static boolean editing = false;
    public static void setEditingMode(boolean e) {
        editing = e;
    }
    public static boolean isEditing() {
        return editing;
    }
    /**
     * Returns the single object for this IP, creating and registering it on first request, so
     * repeated calls with the same IP share one set of commands.
     */
    public static SceneCommandUtility getSharedInstance(String ip) {
        if (sharedInstance == null)
            sharedInstance = new LinkedHashMap<>();
        if (!sharedInstance.containsKey(ip))
            sharedInstance.put(ip, new SceneCommandUtility(ip));
        return sharedInstance.get(ip);
    }

    /**
     * Does not register the object; only getSharedInstance puts it in the registry that the IR
     * methods read.
     */
    public SceneCommandUtility(String i) {
        this();
        ip = i;
    }
    /**
     * Inner (non-static) class; delay is kept as the text parsed from the scene, and ip is the
     * target written into the IR line's REDIRECT.
     */
    public class IRCommand {
        public String command;
        public String delay;
        public String ip;

        public IRCommand(String command, String delay, String ip) {
            this.command = command;
            this.delay = delay;
            this.ip = ip;
        }
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }
    public SceneCommandUtility() {

    }

    public void addDimmerCommand(String canal, String value) {
        dimmerCommands.put(canal, value);
    }
    public void addRelayCommand(String canal, String value) {
        relayCommands.put(canal, value);
    }

    public void addRGBCommand(String canal, String value) {
        HashMap<String,String> command = new HashMap<>();
        command.put(RGB_COMMAND_KEY, value);
        rgbCommands.put(canal, command);
    }
    /**
     * VALUE holds the colour for ON and SETALL, or the effect name for EFFECT; for a FADE effect
     * the parser passes the earlier colour as the EXTRA argument of the next overload.
     */
    public void addRGBCommand(String canal, String value, String rgbValue) {
        HashMap<String,String> command = new HashMap<>();
        command.put(RGB_COMMAND_KEY, value);
        command.put(RGB_VALUE_KEY,rgbValue);
        rgbCommands.put(canal, command);
    }
    public void addRGBCommand(String canal, String value, String rgbValue, String rgbExtra) {
        HashMap<String,String> command = new HashMap<>();
        command.put(RGB_COMMAND_KEY, value);
        command.put(RGB_VALUE_KEY,rgbValue);
        command.put(RGB_EXTRA_KEY,rgbExtra);
        rgbCommands.put(canal, command);
    }
    // IR commands are always kept on the first registered instance, tagged with this instance's IP
    public void addIRCommand(String ircommand, String delay) {
        // Needs at least one registered object: with no registry the call throws
        // NullPointerException, and with an empty one NoSuchElementException.
        sharedInstance.entrySet().iterator().next().getValue().realAddIRCommand(ip, ircommand, delay);
    }
    public void realAddIRCommand(String ip, String ircommand, String delay) {
        irCommands.add(new IRCommand(ircommand,delay,ip));

    }
    public boolean isDimmerActive(String canal) {
        return dimmerCommands.containsKey(canal);
    }
    public boolean isRelayActive(String canal) {
        return relayCommands.containsKey(canal);
    }
    public boolean isRGBActive(String canal) {
        return rgbCommands.containsKey(canal);
    }

    public void removeDimmerCommand(String canal) {
        dimmerCommands.remove(canal);
    }
    public void removeRelayCommand(String canal) {
        relayCommands.remove(canal);
    }
    public void removeRGBCommand(String canal) {
        rgbCommands.remove(canal);
    }
    /**
     * Position refers to the first registered object's list, whichever object this is called on.
     */
    public void removeIRCommand(int position) {
        sharedInstance.entrySet().iterator().next().getValue().irCommands.remove(position);
    }
    public String getDimmerCommand(String canal) {
        return dimmerCommands.get(canal);
    }
    public String getRelayCommand(String canal) {
        return relayCommands.get(canal);
    }
    public String getRGBCommand(String canal) {
        if (rgbCommands.containsKey(canal))
            return rgbCommands.get(canal).get(RGB_COMMAND_KEY);
        else
            return null;
    }
    public String getRGBValue(String canal) {
        if (rgbCommands.containsKey(canal))
            return rgbCommands.get(canal).get(RGB_VALUE_KEY);
        else
            return null;
    }
    public String getRGBExtra(String canal) {
        if (rgbCommands.containsKey(canal))
            return rgbCommands.get(canal).get(RGB_EXTRA_KEY);
        else
            return null;
    }
    public IRCommand getIRCommand(int position) {
        return sharedInstance.entrySet().iterator().next().getValue().irCommands.get(position);
    }
    public int getIRCount() {
        return sharedInstance.entrySet().iterator().next().getValue().irCommands.size();
    }
    /**
     * Counts this object's own IR list, which is non-empty only on the first registered object.
     */
    public int getCommandCount() {
        return rgbCommands.size() + dimmerCommands.size() + relayCommands.size() + irCommands.size();
    }
    public void moveIRCommand(int fromPosition, int toPosition) {
        sharedInstance.entrySet().iterator().next().getValue().realMoveIRCommand(fromPosition,toPosition);
    }
    /**
     * toPosition indexes the list after removal: with [A,B,C], moving 0 to 2 gives [B,C] and then
     * [B,C,A]; a toPosition past the shortened size throws IndexOutOfBoundsException.
     */
    public void realMoveIRCommand(int fromPosition, int toPosition) {
        IRCommand irCommand = irCommands.get(fromPosition);
        irCommands.remove(fromPosition);
        irCommands.add(toPosition,irCommand);
    }
    public void setDelayForIRCommand(int position, String delay) {
        sharedInstance.entrySet().iterator().next().getValue().realSetDelayForIRCommand(position, delay);
    }
    public void realSetDelayForIRCommand(int position, String delay) {
        irCommands.get(position).delay = delay;
    }
    /**
     * Only swaps in an empty registry; objects obtained earlier keep their commands but
     * getSharedInstance no longer returns them, and the editing flag is unchanged.
     */
    public void clear() {
        sharedInstance = new LinkedHashMap<>();
    }

    /**
     * Tokens are handled in order and build on state from earlier ones: an ON or FADE token reads
     * the colour a preceding SETALL stored, and an IR token waits for the next DELAY token.
     */
    public static void reverseEngineerSceneString(String scene, String ip) {
        setEditingMode(true);
        String place = "SceneCommandUtility";
        Log.e(place, "Starting: " + scene);
        // Non-greedy, so a match ends at the first ']': "[REDIRECT TO: X; [GROUP: ...]]" yields
        // "[REDIRECT TO: X; [GROUP: ...]" and the next search resumes after that bracket.
        Pattern pattern = Pattern.compile("\\[(.*?)\\]");
        Matcher matcher = pattern.matcher(scene);
        String realIP = ip;
        // pending IR command and the target its token named, stored once the following DELAY is read
        String irCommand = null;
        String irIP = ip;
        while (matcher.find()) {
            String command = matcher.group();
            if (command.contains("REDIRECT")) {
                realIP = command.substring(command.indexOf("REDIRECT TO: ") + "REDIRECT TO: ".length(), command.indexOf(";"));
                Pattern thisPattern = Pattern.compile("\\[(.*?)\\]");
                // Searching from after the outer '[' skips it, so the match found is the inner
                // token such as "[IR: COMANDOIR=abc]", which the later branches parse.
                Matcher thisMatcher = thisPattern.matcher(command.substring(command.indexOf("[") + 1));
                if (thisMatcher.find())
                    command = thisMatcher.group();
            } else
                realIP = ip;
            Log.e(place, "Command: " + command);
            // Branches test plain substrings in this order, so a token holding several keywords is
            // handled by the first branch that matches.
            if (command.contains("{")) {
                // timed commands are skipped
            } else if (command.contains("GROUP")) {
                // Strips the brackets; "[GROUP: TYPE DIMMER; CANAL 1-2; VALUE 50-60]" splits into
                // "GROUP: TYPE DIMMER", " CANAL 1-2" and " VALUE 50-60".
                String thisCommand = command.substring(command.indexOf("[") + 1, command.indexOf("]"));
                String[] commands = thisCommand.split(";");
                String typeCommand = commands[0];
                boolean found = false;
                String type = "";
                // " TYPE DIMMER" splits into "", "TYPE", "DIMMER", and the word after TYPE becomes
                // the type; group types other than RELAY and DIMMER add nothing.
                for (String i : typeCommand.split(":")[1].split(" ")) {
                    if (i.equals("TYPE")) {
                        found = true;
                        continue;
                    }
                    if (found) {
                        type = i;
                        break;
                    }
                }
                Log.e(place, "Type: " + type);
                if (type.equals("RELAY")) {
                    String canalCommand = commands[1];
                    found = false;
                    String[] canals = null;
                    for (String i : canalCommand.split(" ")) {
                        if (found) {
                            canals = i.split("-");
                            break;
                        }
                        if (i.equals("CANAL")) {
                            found = true;
                        }
                    }
                    String valueCommand = commands[2];
                    found = false;
                    String[] values = null;
                    for (String i : valueCommand.split(" ")) {
                        if (found) {
                            values = i.split("-");
                            break;
                        }
                        if (i.equals("VALUE")) {
                            found = true;
                        }
                    }
                    // Channels and values pair by index, so "1-2" with "50-60" stores channel 1 as
                    // 50 and channel 2 as 60; values needs at least as many entries as canals.
                    for (int i = 0; i < canals.length; i++) {
                        String canal = canals[i];
                        String value = values[i];
                        getSharedInstance(realIP).addRelayCommand(canal, value);
                    }
                } else if (type.equals("DIMMER")) {
                    String canalCommand = commands[1];
                    found = false;
                    String[] canals = null;
                    for (String i : canalCommand.split(" ")) {
                        if (found) {
                            canals = i.split("-");
                            break;
                        }
                        if (i.equals("CANAL")) {
                            found = true;
                        }
                    }
                    String valueCommand = commands[2];
                    found = false;
                    String[] values = null;
                    for (String i : valueCommand.split(" ")) {
                        if (found) {
                            values = i.split("-");
                            break;
                        }
                        if (i.equals("VALUE")) {
                            found = true;
                        }
                    }
                    for (int i = 0; i < canals.length; i++) {
                        String canal = canals[i];
                        String value = values[i];
                        getSharedInstance(realIP).addDimmerCommand(canal, value);
                    }
                }
            } else if (command.contains("ACTION")) {
                // "[SEND: TO RGB1; ACTION SETALL; VALUE FF0000]" gives rgb "1" (text after "RGB")
                // and action "SETALL" (word after ACTION).
                String thisCommand = command.substring(command.indexOf("[") + 1, command.indexOf("]"));
                String[] commands = thisCommand.split(";");
                String rgbCommand = commands[0];
                String rgb = rgbCommand.substring(rgbCommand.indexOf("RGB") + "RGB".length());
                Log.e(place,"RGB: " + rgb);
                String actionCommand = commands[1];
                boolean found = false;
                String action = "";
                for (String i : actionCommand.split(" ")) {
                    if (found) {
                        action = i;
                        break;
                    }
                    if (i.equals("ACTION")) {
                        found = true;
                    }
                }
                // The word after VALUE is the colour for SETALL or the effect name for EFFECT.
                if (action.equals("SETALL") || action.equals("EFFECT")) {
                    String rgbExtra = commands[2];
                    found = false;
                    String extra = "";
                    for (String i : rgbExtra.split(" ")) {
                        if (found) {
                            extra = i;
                            break;
                        }
                        if (i.equals("VALUE")) {
                            found = true;
                        }
                    }
                    Log.e(place, "Rgb Extra: " + extra);
                    // A FADE effect keeps the colour stored by a preceding SETALL as EXTRA, which
                    // toString writes back as a SETALL line before the EFFECT line.
                    if (extra.equals("FADE")) {
                        String rgbValue = getSharedInstance(realIP).getRGBValue(rgb);
                        getSharedInstance(realIP).addRGBCommand(rgb, action, extra, rgbValue);
                    } else
                        getSharedInstance(realIP).addRGBCommand(rgb, action, extra);
                } else if (action.equals("ON")) {
                    // Reuses the colour from a preceding SETALL on this channel; with none it is
                    // null. This undoes the SETALL-plus-ON pair toString writes for ON.
                    String rgbValue = getSharedInstance(realIP).getRGBValue(rgb);
                    getSharedInstance(realIP).addRGBCommand(rgb, action, rgbValue);
                } else {
                    // Other actions, such as OFF, store the action alone.
                    getSharedInstance(realIP).addRGBCommand(rgb, action);
                }
            } else if (command.contains("IR")) {
                // "[IR: COMANDOIR=abc]" splits to "COMANDOIR=abc]" and then "abc]", trimmed to
                // "abc"; the command stays pending, and a second IR token before any DELAY
                // replaces it.
                irCommand = command.split(" ")[1];
                irIP = realIP;
                irCommand = irCommand.split("=")[1];
                if (irCommand.contains("]"))
                    irCommand = irCommand.substring(0, irCommand.indexOf("]"));
            } else if (command.contains("DELAY") && irCommand != null) {
                // DELAY tokens carry no REDIRECT, so realIP is back to ip at this point. The IR
                // command is tagged with the target its own IR token named.
                String delay = command.split(":")[1];
                // "[DELAY:500]" splits at ':' into "500]", trimmed to "500"; a DELAY with no
                // pending IR command is ignored.
                if (delay.contains("]"))
                    delay = delay.substring(0, delay.indexOf("]"));
                // Also registers an object for irIP if absent, then stores the pair on the first
                // registered object and clears the pending command.
                getSharedInstance(irIP).addIRCommand(irCommand, delay);
                irCommand = null;
            }
        }
    }
    public String toString() {
        // Emits dimmers, relays, RGB actions and IR commands in that order, each as "[REDIRECT TO:
        // ip; [...]]"; the Java literal "\\n" appends a backslash and 'n', not a newline.
        String commandString = "";
        if (!dimmerCommands.isEmpty()) {
            String canal = "";
            String value = "";
            // One loop builds both lists, so the nth channel and nth value stay paired, though
            // their order follows HashMap iteration.
            for (String i : dimmerCommands.keySet()) {
                canal += i + "-";
                value += dimmerCommands.get(i) + "-";
            }
            // Drops the trailing '-', e.g. "1-2-" becomes "1-2"; the isEmpty check ensures there
            // is one to drop.
            canal = canal.substring(0,canal.length()-"-".length());
            value = value.substring(0,value.length()-"-".length());
            commandString = "[REDIRECT TO: " + ip + "; [GROUP: TYPE DIMMER; CANAL " + canal + "; VALUE " + value + "]]\\n";
        }
        if (!relayCommands.isEmpty()) {
            String canal = "";
            String value = "";
            for (String i : relayCommands.keySet()) {
                canal += i + "-";
                value += relayCommands.get(i) + "-";
            }
            canal = canal.substring(0,canal.length()-"-".length());
            value = value.substring(0,value.length()-"-".length());
            commandString += "[REDIRECT TO: " + ip + "; [GROUP: TYPE RELAY; CANAL " + canal + "; VALUE " + value + "]]\\n";
        }
        if (!rgbCommands.isEmpty()) {
            String rgb = "";
            for (String i : rgbCommands.keySet()) {
                HashMap<String,String> command = rgbCommands.get(i);
                String action = command.get(RGB_COMMAND_KEY);
                // Only ON, OFF and EFFECT produce lines; any other stored action, such as SETALL
                // alone, is left out of the output.
                switch (action) {
                    case "ON":
                        // ON becomes two tokens, SETALL with the colour and then ON, which the
                        // parser folds back into one ON entry.
                        rgb += "[REDIRECT TO: " + ip + "; [SEND: TO RGB" + i + "; ACTION SETALL; VALUE " + command.get(RGB_VALUE_KEY) + "]]\\n";
                        rgb += "[REDIRECT TO: " + ip + "; [SEND: TO RGB" + i + "; ACTION ON]]\\n";
                        break;
                    case "OFF":
                        rgb += "[REDIRECT TO: " + ip + "; [SEND: TO RGB" + i + "; ACTION OFF]]\\n";
                        break;
                    case "EFFECT":
                        // For a FADE effect the stored EXTRA colour is written first as SETALL, so
                        // parsing restores it before the EFFECT line.
                        if (command.get(RGB_VALUE_KEY).equals("FADE"))
                            rgb += "[REDIRECT TO: " + ip + "; [SEND: TO RGB" + i + "; ACTION SETALL; VALUE " + command.get(RGB_EXTRA_KEY) + "]]\\n";
                        rgb += "[REDIRECT TO: " + ip + "; [SEND: TO RGB" + i + "; ACTION EFFECT; VALUE " + command.get(RGB_VALUE_KEY) + "]]\\n";
                        break;
                }

            }
            commandString += rgb;
        }
        if (!irCommands.isEmpty()) {
            for (IRCommand irCommand : irCommands) {
                // Each IR command uses its own stored ip rather than this object's ip, followed by
                // its DELAY token, which the parser needs to store the command again.
                commandString += "[REDIRECT TO: " + irCommand.ip + "; [IR: COMANDOIR=" + irCommand.command + "]]\\n[DELAY:" + irCommand.delay + "]\\n";
            }
        }
        return commandString;
    }
}

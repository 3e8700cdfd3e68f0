/*
 * Writes dimmer, relay, RGB and IR commands into the shared SceneCommandUtility of two central
 * addresses, joins their texts into one scene string, then clears the first and parses the string
 * back. It then checks that each central's commands and counts come out as written. The first
 * address is cleared before anything is added, so it starts with no commands from elsewhere.
 */
package com.melbevel.msatoapp.sceneedit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SceneCommandUtilityTest {

    @Test
    public void whatASceneWritesReadsBackToTheSameCommandsOnEachCentral() {
        String a = "10.0.0.1", b = "10.0.0.2";
        SceneCommandUtility.getSharedInstance(a).clear();
        SceneCommandUtility sa = SceneCommandUtility.getSharedInstance(a);
        SceneCommandUtility sb = SceneCommandUtility.getSharedInstance(b);
        sa.addDimmerCommand("1", "40");
        sa.addDimmerCommand("2", "ON");
        sa.addRelayCommand("3", "PULSE");
        sa.addRGBCommand("1", "ON", "255-0-128");
        sa.addRGBCommand("2", "EFFECT", "FADE", "0-10-20");
        sb.addRelayCommand("1", "INVERT");
        sb.addRelayCommand("2", "OFF");
        sb.addRGBCommand("1", "EFFECT", "FLASH");
        sb.addRGBCommand("2", "OFF");
        sb.addIRCommand("TVLIGAR", "500"); // kept on the first central's list, aimed at b
        // NovoCenarioFragment joins every central's text into one scene
        String cena = sa.toString() + sb;

        // Clearing a means that whatever a holds next can only have come from the parsed string.
        sa.clear();
        // Only a is passed, yet the asserts expect sb's part of the string to land on b's
        // instance.
        SceneCommandUtility.reverseEngineerSceneString(cena, a);
        // Both instances are fetched again so the asserts read what each address holds after the
        // parse.
        sa = SceneCommandUtility.getSharedInstance(a);
        sb = SceneCommandUtility.getSharedInstance(b);
        assertEquals("40", sa.getDimmerCommand("1"));
        assertEquals("ON", sa.getDimmerCommand("2"));
        assertEquals("PULSE", sa.getRelayCommand("3"));
        assertEquals("ON", sa.getRGBCommand("1"));
        assertEquals("255-0-128", sa.getRGBValue("1"));
        assertEquals("EFFECT", sa.getRGBCommand("2"));
        assertEquals("FADE", sa.getRGBValue("2"));
        assertEquals("0-10-20", sa.getRGBExtra("2"));
        // 6 is a's two dimmer, one relay and two RGB commands, plus the IR command kept on its
        // list.
        assertEquals(6, sa.getCommandCount());
        assertEquals("TVLIGAR 500 " + b, sa.getIRCommand(0).command + " " + sa.getIRCommand(0).delay + " " + sa.getIRCommand(0).ip);
        assertEquals("INVERT", sb.getRelayCommand("1"));
        assertEquals("OFF", sb.getRelayCommand("2"));
        assertEquals("FLASH", sb.getRGBValue("1"));
        assertEquals("OFF", sb.getRGBCommand("2"));
        assertNull(sb.getDimmerCommand("1"));
        // 4 is b's two relay and two RGB commands; the IR command aimed at b counts on a, not
        // here.
        assertEquals(4, sb.getCommandCount());
    }
}

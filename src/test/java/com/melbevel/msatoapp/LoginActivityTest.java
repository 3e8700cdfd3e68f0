/*
 * Exercises LoginActivity from the address and password fields through to HomeActivity. It checks
 * what a successful login stores in ScreenConf and shows in the drawer, the error text for a wrong
 * password and for an address that does not answer, UDP discovery of centrals on the Wi-Fi
 * network, and the demonstration mode. Each test builds its own activity with Robolectric or goes
 * through the App helpers.
 */
package com.melbevel.msatoapp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melbevel.App;
import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;
import com.melbevel.utils.UserFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void loginOpensHomeWithTheCentralsAmbientsAndStoresItsSettings() throws Exception {
        HomeActivity home = App.login();
        ScreenConf sc = (ScreenConf) home.getApplication();
        // Index 0 selects the first stored central. Its address, version and location must all
        // have been saved by the login.
        assertEquals(App.CENTRAL, sc.getServerip(0));
        assertEquals("105", sc.getVersion(home, 0));
        assertEquals("-23.5614,-46.6559", ScreenConf.getLocation(home, 0));
        // The drawer opens from the central icon, and the ambients it lists come from the central
        // that answered the login.
        home.findViewById(R.id.central_icon).performClick();
        App.idle();
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.drawer_list);
        assertTrue(App.find(drawer, "Sala de Estar") != null);
        // isUserLoggedIn must return 2 for this central. The next test expects the same value from
        // a central that was already stored.
        assertEquals(2, UserFunctions.isUserLoggedIn(home, App.CENTRAL));
    }

    @Test
    public void aStoredCentralLogsInAgainWithItsSavedPassword() throws Exception {
        // App.home opens home for a central saved earlier. Getting the same result as a fresh
        // login shows that it logged in again without the form.
        assertEquals(2, UserFunctions.isUserLoggedIn(App.home(App.CENTRAL), App.CENTRAL));
    }

    @Test
    public void wrongPasswordShowsTheCentralsMessage() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_ip)).setText(App.CENTRAL);
        ((EditText) login.findViewById(R.id.login_username)).setText("morador");
        ((EditText) login.findViewById(R.id.login_password)).setText("errada");
        App.click(login, "Entrar");
        TextView error = (TextView) login.findViewById(R.id.login_errorMessage);
        // The lambda returns null while the field is empty, so the wait goes on until the
        // central's reply text appears.
        assertEquals("Senha incorreta", App.waitFor(() -> error.getText().length() > 0 ? error.getText().toString() : null));
    }

    @Test
    public void unreachableCentralSaysSo() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_ip)).setText("127.0.0.99");
        App.click(login, "Entrar");
        TextView error = (TextView) login.findViewById(R.id.login_errorMessage);
        assertTrue(App.waitFor(() -> error.getText().toString().startsWith("Não foi possível conectar")));
    }

    @Test
    public void discoveryListsTheCentralsThatAnswerAndTappingOneFillsTheAddress() throws Exception {
        // The Wi-Fi lease, the host's part: 127.0.0.1/8, whose broadcast 127.255.255.255 reaches this machine
        DhcpInfo lease = new DhcpInfo();
        lease.ipAddress = 0x0100007F;
        lease.netmask = 0x000000FF;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(lease);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // Once the app has bound UDP 5001 (1389 in hex) and sent its [HELLO], two centrals answer from another port
        App.waitFor(() -> {
            // Polls the kernel's UDP socket tables for IPv4 and IPv6. A table that does not exist
            // is skipped, and the wait ends once the port shows up in either one.
            String portas = "";
            for (String tabela : new String[] {"/proc/net/udp", "/proc/net/udp6"})
                if (new File(tabela).exists()) portas += new String(Files.readAllBytes(Paths.get(tabela)));
            return portas.contains(":1389 ");
        });
        Thread.sleep(200);
        try (DatagramSocket central = new DatagramSocket()) {
            // Each reply carries a MYIP address and, before the closing ']', the name to show. The
            // radio buttons follow the order of the replies, and tapping a name fills in that
            // reply's address.
            for (String answer : new String[] {"MYIP:127.0.0.2;HUB01Central Modelo]", "MYIP:127.0.0.3;HUB02Central Dois]"}) {
                byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                // Both replies go to port 5001 on loopback, where the app's socket was seen bound.
                central.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 5001));
            }
        }
        LoginActivity login = controller.get();
        RadioGroup centrais = (RadioGroup) login.findViewById(R.id.ipscrollcadastro);
        // Waits until each of the two replies has produced a radio button.
        App.waitFor(() -> centrais.getChildCount() == 2);
        assertEquals("Central Modelo", ((RadioButton) centrais.getChildAt(0)).getText().toString());
        App.click(login, "Central Dois");
        assertEquals("127.0.0.3", ((EditText) login.findViewById(R.id.login_ip)).getText().toString());
        controller.destroy(); // stops the repeated discovery
    }

    @Test
    public void demoOpensHomeWithBuiltInAmbients() throws Exception {
        HomeActivity home = App.demo();
        assertTrue(((ScreenConf) RuntimeEnvironment.getApplication()).isDemonstrationMode());
        // With no login made, the drawer must still list more than six ambients from built-in
        // data.
        assertTrue(((RecyclerView) home.findViewById(R.id.drawer_list)).getAdapter().getItemCount() > 6);
    }
}

package com.melbevel.msatoapp;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.melbevel.App;
import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void loginOpensHomeWithTheCentralsAmbientsAndStoresItsSettings() throws Exception {
        HomeActivity home = App.login();
        ScreenConf sc = (ScreenConf) home.getApplication();
        assertEquals(App.CENTRAL, sc.getServerip(0));
        assertEquals("105", sc.getVersion(home, 0));
        assertEquals("-23.5614,-46.6559", ScreenConf.getLocation(home, 0));
        home.findViewById(R.id.central_icon).performClick();
        App.idle();
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.drawer_list);
        assertTrue(App.find(drawer, "Sala de Estar") != null);
    }

    @Test
    public void wrongPasswordShowsTheCentralsMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_ip)).setText(App.CENTRAL);
        ((EditText) login.findViewById(R.id.login_username)).setText("morador");
        ((EditText) login.findViewById(R.id.login_password)).setText("errada");
        App.click(login, "Entrar");
        TextView error = (TextView) login.findViewById(R.id.login_errorMessage);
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
    public void demoOpensHomeWithBuiltInAmbients() throws Exception {
        HomeActivity home = App.demo();
        assertTrue(((ScreenConf) RuntimeEnvironment.getApplication()).isDemonstrationMode());
        assertTrue(((RecyclerView) home.findViewById(R.id.drawer_list)).getAdapter().getItemCount() > 6);
    }
}

package com.melbevel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevel.init.R;
import com.melbevel.msatoapp.HomeActivity;
import com.melbevel.msatoapp.LoginActivity;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.ScreenConf;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: drives the app's own screens against the central stand-ins that
 * stubs/central/start.sh starts, and reads what they logged.
 */
public final class App {
    public static final String CENTRAL = "127.0.0.2";
    public static final String CENTRAL2 = "127.0.0.3";

    /** Logs in on the login screen as the stand-in's user and returns the home screen it opens. */
    public static HomeActivity login() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_ip)).setText(CENTRAL);
        ((EditText) login.findViewById(R.id.login_username)).setText("morador");
        ((EditText) login.findViewById(R.id.login_password)).setText("casa1234");
        click(login, "Entrar");
        return start(HomeActivity.class, waitFor(() -> shadowOf(login).getNextStartedActivity()));
    }

    /** Opens the home screen in demonstration mode, from the login screen's button. */
    public static HomeActivity demo() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, "Demonstração");
        return start(HomeActivity.class, shadowOf(login).getNextStartedActivity());
    }

    /** Opens the home screen with a database row and an empty project stored for each central address. */
    public static HomeActivity home(String... ips) throws Exception {
        ScreenConf sc = (ScreenConf) RuntimeEnvironment.getApplication();
        JSONObject projeto = new JSONObject();
        for (String ip : ips) {
            new DatabaseHandler(sc).addUser("Morador", "m@example.com", "morador", "7", "", "casa1234", ip, ip);
            projeto.put(ip, new JSONArray());
        }
        try (FileOutputStream out = sc.openFileOutput("screenconf.txt", Context.MODE_PRIVATE)) {
            out.write(projeto.toString().getBytes(StandardCharsets.UTF_8));
        }
        return start(HomeActivity.class, new Intent(sc, HomeActivity.class));
    }

    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
    }

    /** Taps the view whose text is text, in the activity's window (a row of the drawer, too). */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) fail("no view shows " + text);
        // A touch reaches the innermost clickable view that holds the text
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    public static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.getVisibility() == View.VISIBLE) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Swipes to the left the list's row that shows text and taps the item-th button of the menu it opens. */
    public static void swipeMenu(ListView lista, String text, int item) {
        View linha = find(lista, text);
        while (linha.getParent() != lista) linha = (View) linha.getParent();
        float x = lista.getWidth() * 0.9f, y = linha.getTop() + linha.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 200, y, 0));
        idle();
        ((ViewGroup) ((ViewGroup) linha).getChildAt(1)).getChildAt(item).performClick();
        idle();
    }

    /** Taps the items showing these texts in the latest dialog's list, then its positive button. */
    public static void checkItems(String... texts) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView itens = dialog.getListView();
        for (String text : texts)
            for (int i = 0; i < itens.getAdapter().getCount(); i++)
                if (text.equals(itens.getAdapter().getItem(i))) itens.performItemClick(null, i, i);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs the main looper, letting animations (the drawer opening) end. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper until the call gives a value (background threads post to it). */
    public static <T> T waitFor(Callable<T> call) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            T value = call.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        fail("timed out");
        return null;
    }

    /** The configs of ambient n (as stored, 0-based) of the logged-in central: the modules' commands the screens read. */
    public static JSONObject configs(HomeActivity home, int n) throws Exception {
        return ((ScreenConf) home.getApplication()).getData().getJSONArray(CENTRAL).getJSONObject(n).getJSONObject("configs");
    }

    /** Parse retries a failed request for up to half a minute unless told otherwise: makes it retry at once. */
    public static void parseRetriesAtOnce() throws Exception {
        Method atraso = Class.forName("com.parse.ParseRequest").getMethod("setDefaultInitialRetryDelay", long.class);
        atraso.setAccessible(true);
        atraso.invoke(null, 1L);
    }

    /** Sends commands to the central at ip on TCP 5000, as another client would, and waits until it has run them. */
    public static void send(String ip, String commands) throws Exception {
        try (Socket s = new Socket(ip, 5000)) {
            s.getOutputStream().write(commands.getBytes(StandardCharsets.UTF_8));
            s.shutdownOutput();
            while (s.getInputStream().read() != -1) ; // the central closes once it has read them all
        }
    }

    /** A central at an address of its own (for setServerip) that answers each page named with the text after it. */
    public static String central(String... paginas) throws Exception {
        HttpServer central = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (int i = 0; i < paginas.length; i += 2) {
            byte[] texto = paginas[i + 1].getBytes(StandardCharsets.UTF_8);
            central.createContext("/" + paginas[i], troca -> {
                troca.sendResponseHeaders(200, texto.length);
                troca.getResponseBody().write(texto);
                troca.close();
            });
        }
        central.start();
        return "127.0.0.1:" + central.getAddress().getPort();
    }

    /** What the central at ip has logged: "HTTP GET /..." and "TCP [...]" lines; nothing before its first line. */
    public static String log(String ip) throws Exception {
        if (!Files.exists(Paths.get("/tmp/melbevel-central/" + ip + ".log"))) return "";
        return new String(Files.readAllBytes(Paths.get("/tmp/melbevel-central/" + ip + ".log")), StandardCharsets.UTF_8);
    }

    /** Waits until the central at ip logs text after the first `from` characters of its log. */
    public static void waitForLog(String ip, int from, String text) throws Exception {
        waitFor(() -> log(ip).indexOf(text, from) >= 0);
    }
}

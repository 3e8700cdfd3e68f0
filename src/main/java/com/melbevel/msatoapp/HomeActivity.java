/*
 * Main activity of a logged-in session. onCreate sets up ScreenConf, creates one SocketManager per
 * central and connects them on a background thread outside demonstration mode, then builds the
 * drawer rows. Drawer taps go through clicker, which opens an ambient by position or another
 * screen by row title. Each screen goes through mostra, which also clears the module area and the
 * illumination listeners. Central messages arrive on socket threads in onSocketListen: status
 * blocks update ScreenConf's per-central maps and arrays, then the UI thread notifies the current
 * listeners.
 */
package com.melbevel.msatoapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.melbevel.init.R;
import com.melbevel.msatoapp.helper.BackButtonListener;
import com.melbevel.msatoapp.helper.FragmentReplacer;
import com.melbevel.msatoapp.nfc.EditNfcFragment;
import com.melbevel.msatoapp.nfc.NfcFragment;
import com.melbevel.msatoapp.sceneedit.CenariosFragment;
import com.melbevel.utils.ScreenConf;
import com.melbevel.utils.SocketManager;
import com.melbevel.utils.UserFunctions;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Main screen: the drawer lists the ambients of every central, numbered globally in central order,
 * then "Localizações" and the rows of DrawerAdapter. Every screen goes into linear_fragment.
 */
public class HomeActivity extends FragmentActivity implements SocketManager.socketListener {

    public static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Static, so one icon is shared by every instance. With several centrals each download thread
     * overwrites it, and whichever finishes last is shown.
     */
    private static Bitmap iconeCentral;

    /**
     * Central count, read once in onCreate; it bounds sc.sm and every per-central loop here.
     */
    int centrais;
    private ScreenConf sc;
    private DrawerLayout drawer;
    private RecyclerView drawerList;
    /**
     * Ambient names of every central in central order. An index into this list is the global
     * ambient number given to MainFragment.
     */
    private ArrayList<String> ambientes = new ArrayList<>();
    /**
     * Only one listener is held; setting a new one replaces the old, and null means blocks reach
     * only the illumination listeners.
     */
    private ModuleStatusListener moduleStatusListener;
    private ArrayList<BackButtonListener> backButtonListeners = new ArrayList<>();

    public interface ModuleStatusListener {
        void onStatusReceived(String message, String ip);
    }

    /**
     * Downloads the central's icon off the main thread; the home screen shows it from onResume.
     */
    public static void LoadImageFromWebOperations(final String url) {
        new Thread() {
            @Override
            public void run() {
                try {
                    iconeCentral = BitmapFactory.decodeStream(new URL(url).openStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        sc = (ScreenConf) getApplication();
        sc.setActivity(this);
        sc.setContext(getApplicationContext());
        // Demonstration mode has one central and no database row; -1 makes getCentrais count again
        sc.setCentrais(sc.isDemonstrationMode() ? 1 : -1);
        centrais = sc.getCentrais();
        sc.initializeStates(centrais);
        sc.reinitSocket();
        for (int i = 0; i < centrais; i++)
            sc.sm[i] = new SocketManager(sc.getServerip(i), sc.getPort(), 5000, this);
        if (!sc.isDemonstrationMode()) {
            // Connections are opened one after another off the main thread. In demonstration mode
            // the managers are created but never connected here.
            new Thread() {
                @Override
                public void run() {
                    for (int i = 0; i < centrais; i++)
                        sc.sm[i].connect();
                }
            }.start();
        }
        sc.googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
        sc.googleApiClient.connect();

        sc.getData(); // loads screenconf.txt for getAmbienteNames
        // Names are appended central by central, so numbering is global. Example: if central 0 has
        // 3 ambients, central 1's first ambient is number 3.
        for (int c = 0; c < centrais; c++)
            Collections.addAll(ambientes, sc.getAmbienteNames(sc.getServerip(c)));

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (RecyclerView) findViewById(R.id.drawer_list);
        DrawerAdapter da = new DrawerAdapter(this, drawerList, clicker);
        // One row per ambient, then "Localizações", then the adapter's own rows
        ArrayList<String> titulos = new ArrayList<>(ambientes);
        titulos.add("Localizações");
        titulos.addAll(Arrays.asList(da.titulo));
        // Example with 3 ambients: rows 0 to 2 get the light icon, row 3 the location icon, and
        // row 4 takes da.imagem[0]. This reads the adapter's own arrays, so it must run before
        // they are replaced below.
        int[] imagens = new int[titulos.size()];
        for (int i = 0; i < imagens.length; i++)
            imagens[i] = i < ambientes.size() ? R.drawable.module_button_light : i == ambientes.size() ? android.R.drawable.ic_menu_mylocation : da.imagem[i - ambientes.size() - 1];
        da.titulo = titulos.toArray(new String[0]);
        da.imagem = imagens;
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.setAdapter(da);

        // The enroll extra opens tag enrollment for the given tag id; otherwise the news screen
        // opens. The module area is hidden in both cases.
        if (getIntent().getBooleanExtra("OPEN_MSATOTAG_ENROLL", false))
            mostra(EditNfcFragment.newInstance(getIntent().getStringExtra("MSATOTAG_ID")), View.GONE);
        else
            mostra(new NewsFragment(), View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The icon only appears if its download finished before this resume; otherwise it appears
        // on a later resume.
        if (iconeCentral != null)
            ((ImageView) findViewById(R.id.central_icon)).setImageBitmap(iconeCentral);
    }

    public void abreMenu(View v) {
        drawer.openDrawer(Gravity.START);
    }

    /**
     * The module area is shown only with an ambient; on tablets it holds component_layout.
     */
    private void mostra(Fragment f, int modulos) {
        // modulos is a visibility constant; callers pass View.VISIBLE for ambients and View.GONE
        // for everything else.
        findViewById(R.id.module_fragment_layout).setVisibility(modulos);
        // A newly shown screen starts with an empty module area (component_layout on tablets)
        for (int area : new int[] {R.id.module_fragment_layout, R.id.component_layout}) {
            Fragment modulo = getSupportFragmentManager().findFragmentById(area);
            if (modulo != null)
                getSupportFragmentManager().beginTransaction().remove(modulo).commitAllowingStateLoss();
        }
        FragmentReplacer.replace(getSupportFragmentManager(), f, R.id.linear_fragment);
        // Old listeners would keep getting events for a screen that is gone. While this is null,
        // onSocketListen skips illumination callbacks until the new screen registers listeners.
        sc.iluminationListeners = null;
    }

    private void mostraAmbiente(int ambiente) {
        // The ambient number is the global index into ambientes, and its name goes along with it.
        mostra(MainFragment.newInstance(-1, sc, ambiente, ambientes.get(ambiente)), View.VISIBLE);
    }

    private View.OnClickListener clicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Title i sits at adapter position i + 1. Example: position 1 is ambient 0, and
            // position ambientes.size() + 1 is "Localizações".
            int linha = drawerList.getChildAdapterPosition(v) - 1;
            drawer.closeDrawers();
            if (linha < ambientes.size()) {
                mostraAmbiente(linha);
                return;
            }
            // Rows after the ambients are matched by their shown text, so a title changed in
            // DrawerAdapter must be changed in these cases too.
            String titulo = ((TextView) v.findViewById(R.id.Title)).getText().toString();
            switch (titulo) {
                case "Localizações":
                    mostra(new LocationFragment(), View.GONE);
                    break;
                case "Cenários":
                    mostra(new CenariosFragment(), View.GONE);
                    break;
                case "Agendamentos":
                    mostra(new AgendamentoFragment(), View.GONE);
                    break;
                case "Temporizador":
                    mostra(new TimerFragment(), View.GONE);
                    break;
                case "NFC":
                    mostra(new NfcFragment(), View.GONE);
                    break;
                case "Sensores":
                    mostra(new SensorFragment(), View.GONE);
                    break;
                case "Atuadores":
                    mostra(AtuadoresSliderFragment.newInstance(), View.GONE);
                    break;
                case "Sincronizar":
                    abreOpcao("atualizarprojeto");
                    break;
                case "Adicionar MSHub":
                    abreOpcao("outracentral");
                    break;
                case "Baixar Imagens":
                    // Starts one download thread per central, all writing the same static icon.
                    for (int c = 0; c < centrais; c++)
                        LoadImageFromWebOperations("http://" + sc.getServerip(c) + "/centralicon/centralicon.png");
                    break;
                case "Detectar inatividade":
                case "Vibrar":
                    // The tap lands on the row, so the checkbox is flipped here. Its new state is
                    // saved under vibratePref or DetectIdle in generalPrefs.
                    CheckBox marcado = (CheckBox) v.findViewById(R.id.drawer_checkbox);
                    marcado.setChecked(!marcado.isChecked());
                    getSharedPreferences("generalPrefs", MODE_PRIVATE).edit()
                            .putBoolean(titulo.equals("Vibrar") ? "vibratePref" : "DetectIdle", marcado.isChecked()).apply();
                    break;
                case "Atualizar Central":
                    for (int c = 0; c < centrais; c++)
                        sc.sendToMelbeVelSocketCentral("[UPDATE:EXECUTE]", c, true);
                    break;
                case "Sobre":
                    // If the package lookup fails, the version stays empty and the dialog shows
                    // just "Versão ".
                    String versao = "";
                    try {
                        versao = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.app_name).setMessage("Versão " + versao).show();
                    break;
                case "Politica de Privacidade":
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.politica_privacidade))));
                    break;
                case "Logout":
                    logout();
                    break;
            }
        }
    };

    // Opens the settings screen and runs its preference with this key
    private void abreOpcao(String preferencia) {
        startActivity(new Intent(this, OpcoesActivity.class).putExtra(OpcoesListFragment.PREFERENCIA, preferencia));
    }

    /**
     * Called from socket threads with one or more "[...]" blocks of the central at ip, such as
     * "[DIMMER 2 CANAL 1 STATE:80]" or "[RGB 1 STATE:255-0-10]". Channels are zero-based as
     * IluminationScreenPieceOfFragment numbers them; other blocks (sensors, coffee) only reach
     * the module status listener.
     */
    @Override
    public void onSocketListen(final String ip, String msg) {
        // Central index for the sender; it selects the per-central status maps and arrays below.
        int c = sc.getCentralNumber(ip);
        int i1, i2;
        // Each pass takes the first complete "[...]" block and drops it and everything before it
        // from msg. An unclosed trailing "[..." ends the loop and is discarded.
        while ((i1 = msg.indexOf('[')) != -1 && (i2 = msg.indexOf(']', i1)) != -1) {
            final String bloco = msg.substring(i1, i2 + 1);
            msg = msg.substring(i2 + 1);
            // Example: "[DIMMER 2 CANAL 1 STATE:80]" splits into DIMMER, 2, CANAL, 1 and STATE:80,
            // which is five parts.
            String[] p = bloco.substring(1, bloco.length() - 1).split(" ");
            int tipo = -1, canal = 0;
            try {
                // Text after "STATE:" up to the closing bracket, for example "80" or "255-0-10".
                String valor = bloco.substring(bloco.indexOf("STATE:") + 6, bloco.length() - 1);
                int modulo = Integer.parseInt(p[1]) - 1;
                // Only blocks with more than four parts carry a channel. "[RGB 1 STATE:255-0-10]"
                // has three parts, so canal stays 0.
                if (p.length > 4)
                    canal = Integer.parseInt(p[3]) - 1;
                switch (p[0]) {
                    case "DIMMER":
                        // Channels are flattened per central: two per dimmer module, so DIMMER 2
                        // CANAL 1 becomes 0 + 2 × 1 = 2. MEGA uses four per module, MICRO_R two
                        // and RELEZAO sixteen.
                        canal += 2 * modulo;
                        sc.dimmerStatusMap.get(c).put(canal, Integer.parseInt(valor));
                        tipo = 0;
                        break;
                    case "RGB":
                        // RGB status is indexed by module alone, with the three colour parts
                        // stored as integers in order.
                        canal = modulo;
                        String[] rgb = valor.split("-");
                        for (int k = 0; k < 3; k++)
                            sc.rgbStatus[c][canal][k] = Integer.parseInt(rgb[k]);
                        tipo = 1;
                        break;
                    case "RELAY":
                        canal += 2 * modulo;
                        sc.relayStatusMap.get(c).put(canal, Integer.parseInt(valor));
                        tipo = 2;
                        break;
                    case "MEGA":
                        canal += 4 * modulo;
                        sc.megaStatusMap.get(c).put(canal, Integer.parseInt(valor));
                        tipo = 5;
                        break;
                    case "MICRO_R":
                        canal += 2 * modulo;
                        sc.microRStatus[c][canal] = Integer.parseInt(valor);
                        tipo = 7;
                        break;
                    case "RELEZAO":
                        canal += 16 * modulo;
                        sc.relezaoStatus[c][canal] = Integer.parseInt(valor);
                        tipo = 13;
                        break;
                }
            } catch (RuntimeException e) {
                // not a lighting status block
            }
            // Any RuntimeException, or an unknown first word, leaves tipo at -1. The block then
            // skips the illumination listeners but still reaches the module status listener.
            final int t = tipo, ch = canal;
            // Each block posts its own Runnable, so listeners see blocks in arrival order, on the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The listener list is read when the Runnable runs, so after a screen change a
                    // block goes to the new screen's listeners or to none.
                    if (t != -1 && sc.iluminationListeners != null)
                        for (ScreenConf.IluminationChangeListener l : sc.iluminationListeners)
                            l.onIluminationChangeListener(ip, ch, t);
                    if (moduleStatusListener != null)
                        moduleStatusListener.onStatusReceived(bloco, ip);
                }
            });
        }
    }

    public void setModuleStatusListener(ModuleStatusListener listener) {
        moduleStatusListener = listener;
    }

    public void addBackButtonListener(BackButtonListener listener) {
        backButtonListeners.add(listener);
    }

    public void removeBackButtonListener(BackButtonListener listener) {
        backButtonListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        // When any listener is registered, the default back action does not run and every listener
        // is called instead.
        if (backButtonListeners.isEmpty())
            super.onBackPressed();
        // Copy: a listener may remove itself while it is called
        for (BackButtonListener l : new ArrayList<>(backButtonListeners))
            l.onBackButtonPressed();
    }

    // Does what OpcoesListFragment.logout does
    public void logout() {
        // Clears the logged-in flag and the stored user, then starts LoginActivity as a new,
        // cleared task and finishes this activity.
        sc.setDmmLogged(false);
        UserFunctions.logoutUser(getApplicationContext());
        Intent login = new Intent(getApplicationContext(), LoginActivity.class);
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(login);
        finish();
    }
}

/*
 * Shows the notification inbox. onCreateView loads up to ten messages from DatabaseHandler into
 * static parallel lists, passes them to MySimpleArrayAdapter, and wires a swipe delete action and
 * a tap handler. Both handlers turn a list position into a storage index with size-1-position,
 * matching the adapter's newest-first order. Deleting removes the database row and swaps in a new
 * NewsFragment, which reloads the lists. A tap opens an image dialog when the stored JSON has a
 * Link, and a text dialog otherwise; update messages also offer to send an update command to every
 * central. onResume fills a date panel on tablets.
 */
package com.melbevel.msatoapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melbevel.init.R;
import com.melbevel.msatoapp.dialog.ImageNewsDialog;
import com.melbevel.msatoapp.dialog.TextViewDialog;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.ScreenConf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment{

    /**
     * Parallel lists aligned by index with the adapter's storage. Being static, the anonymous
     * listeners reach them, and they are reset for every instance whenever any instance runs
     * onCreateView.
     */
    static ArrayList<String> myresume;
    static ArrayList<String> times;
    static ArrayList<String> titles;
    static ArrayList<Integer> icon;
    static ArrayList<Integer> id;
    static ArrayList<String> completeJson;
    static ArrayList<String> centralName;

    private SwipeMenuListView mListView;

    SimpleCursorAdapter mAdapter;

    /**
     * Same code table as MySimpleArrayAdapter.imgrsc; a message's icon code indexes both, so their
     * order must match.
     */
    final int[] imgrsc =  new int[]{
            R.drawable.message_emoji_1,
            R.drawable.message_emoji_2,
            R.drawable.message_emoji_6,
            R.drawable.message_emoji_7,
            R.drawable.message_emoji_8,
            R.drawable.message_emoji_9,
            R.drawable.message_emoji_10,
            R.drawable.message_emoji_11,
            R.drawable.message_emoji_12,
            R.drawable.message_emoji_13,
            R.drawable.message_emoji_15,
            R.drawable.message_emoji_16,
            R.drawable.message_emoji_18,
            R.drawable.message_emoji_19,
            R.drawable.message_emoji_20,
            R.drawable.message_emoji_23,
            R.drawable.message_emoji_24,
            R.drawable.message_emoji_25,
            R.drawable.message_emoji_28,
            R.drawable.message_emoji_32,
            R.drawable.message_emoji_34,
            R.drawable.message_emoji_35,
            R.drawable.icon_cafe_app_melbevel
    };

    /**
     * List position to open once the view is built; -1 means none. It is set through
     * clickWhenCreate.
     */
    int posToClickWhenCreate = -1;

    /**
     * Text of the message inserted on first run or in demonstration mode.
     */
    public final String welcome = "Bem vindo ao Aplicativo de automação residencial MELBEVEL! Com ele" +
            " você pode ter o controle dos principais dispositivos de sua casa, garantindo maior" +
            " conforto e comodidade para sua vida";

    public boolean isTablet(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            return getResources().getConfiguration().smallestScreenWidthDp >= 600;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fresh lists on each creation, so rebuilding the view does not duplicate entries.
        completeJson = new ArrayList<String>();
        myresume = new ArrayList<String>();
        times = new ArrayList<String>();
        titles = new ArrayList<String>();
        icon = new ArrayList<Integer>();
        id = new ArrayList<Integer>();
        centralName = new ArrayList<String>();


        ScreenConf screenConf=((ScreenConf)getActivity().getApplication());

        LinearLayout mview = (LinearLayout) inflater.inflate(R.layout.news_fragment, container, false);

        int read;

        DatabaseHandler db = new DatabaseHandler(getActivity());

        mListView = (SwipeMenuListView) mview.findViewById(R.id.listView);

        String notificationsFilename = "auxData";
        SharedPreferences notificationsPrefs = getActivity().getSharedPreferences(notificationsFilename,
                Context.MODE_PRIVATE);


        // In demonstration mode the welcome message is inserted on every view creation. Otherwise
        // it is inserted only while the "firstRun" flag is missing or true.
        if(((ScreenConf)getActivity().getApplication()).isDemonstrationMode() ||
                notificationsPrefs.getBoolean("firstRun", true) ){


            // Icon code 1 selects the second table entry. The complete field "null" is not a JSON
            // object, so tapping this message raises JSONException and takes the text-dialog path.
            db.addMessage("Bem vindo", 1,"1992-15-12 09:30:00",welcome,"null","0.0.0.0");

            SharedPreferences.Editor editor = notificationsPrefs.edit();
            editor.putBoolean("firstRun", false);
            editor.commit();

        }

        int len = db.getMessagesCount();

        // Reads at most ten messages, asking getMessages for positions 1 to 10 (1-based).
        for (read=0;read<len && read<10; read++){

            HashMap<String,String> messages = db.getMessages(read + 1);

            myresume.add(messages.get("message"));
            // id and icon are parsed as integers; a non-numeric value throws NumberFormatException
            // and stops view creation.
            id.add(Integer.parseInt(messages.get("id")));
            times.add(messages.get("date"));
            icon.add(Integer.parseInt(messages.get("icon")));
            titles.add(messages.get("title"));
            completeJson.add(messages.get("complete"));

            // getCentralNumber returns -1 for an unknown source IP, which gets "Indefinido".
            // Either way one name is added per message, so centralName stays aligned with the
            // other lists.
            if(screenConf.getCentralNumber(messages.get("Source_Ip"))!=-1) {
                Log.d("DEBUG","Nome Desta central: "+screenConf.getServerNome(screenConf.getCentralNumber(messages.get("Source_Ip"))));
                centralName.add(screenConf.getServerNome(screenConf.getCentralNumber(messages.get("Source_Ip"))));
            }else{
                centralName.add("Indefinido");
            }

        }

        // The adapter copies these lists, so the displayed rows change only when a new fragment
        // rebuilds them.
        MySimpleArrayAdapter adapter = new MySimpleArrayAdapter (getActivity(), titles, icon, times, myresume, id);
        mListView.setAdapter(adapter);

        final Activity cont = getActivity();
        // Builds one red delete item per row, 15% of the screen width: a 1080 px wide screen gives
        // 162 px.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @SuppressLint("NewApi")
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(cont);


                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F, 0x25)));

                Display display = cont.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                int width;

                // Where Display.getSize is missing, NoSuchMethodError is caught and the older
                // getWidth and getHeight supply the size.
                try{
                    display.getSize(size);
                }
                catch (final NoSuchMethodError noSuchMethod){
                    size.x = display.getWidth();
                    size.y = display.getHeight();
                }
                width = size.x; //Getting screen width here

                deleteItem.setWidth((int) (width * 0.15));

                deleteItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The delete item is the only menu entry, so index 0 is delete.
                if(index == 0){
                    // Converts the list position to a storage index: with three messages, position
                    // 0 maps to index 2, the newest.
                    int last = id.size() - 1 - position;
                    DatabaseHandler db = new DatabaseHandler(getActivity());

                    Log.d("DEBUG", "Position " + String.valueOf(id.get(last)) + "\n" + "dsfd" + last);

                    // Deletes by message id, not by list index.
                    db.deleteMessage(id.get(last));

                    // Replacing linear_fragment with a new NewsFragment reloads the lists from the
                    // database; the activity must contain that container.
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    NewsFragment frag = new NewsFragment();
                    fragmentTransaction.replace(R.id.linear_fragment,frag);
                    fragmentTransaction.commit();
                }
                return false;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // NewsFragment.id is qualified because the id parameter hides the static list.
                int last = NewsFragment.id.size() - 1 - position;
                try {
                    // Non-JSON or "null" content, or JSON without a "Link" key, raises
                    // JSONException and falls to the text dialog below.
                    JSONObject j = new JSONObject(completeJson.get(last));

                    String path = j.getString("Link");

                    // Only the last path segment, slash included, is kept. For example,
                    // "x/y/pic.jpg" becomes "/MELBEVEL/Notifications/pic.jpg" under external storage.
                    path = path.substring(path.lastIndexOf('/'));
                    // The Link must contain a '/', or substring(-1) throws
                    // StringIndexOutOfBoundsException, which is not caught here.
                    path = "/MELBEVEL/Notifications" + path;

                    ImageNewsDialog dialog = new ImageNewsDialog();

                    dialog.setTime(times.get(last));
                    dialog.setTitle(titles.get(last));
                    dialog.setPath(Environment.getExternalStorageDirectory().getPath() + path);
                    dialog.setJson(completeJson.get(last));

                    dialog.show(getFragmentManager(), "TextDialog");

                } catch (JSONException e) {
                    TextViewDialog dialog = new TextViewDialog();

                    try {
                        // An icon code outside imgrsc is caught and the dialog shows with no icon.
                        Drawable d = getActivity().getResources().getDrawable(imgrsc[icon.get(last)]);
                        dialog.setIcon(d);
                    } catch (ArrayIndexOutOfBoundsException ae){
                    }

                    String time = times.get(last);
                    dialog.setTime(time);

                    String title = titles.get(last);
                    dialog.setTitle(title);

                    String resumo = myresume.get(last);
                    dialog.setMessage(resumo);

                    dialog.show(getFragmentManager(), "TextDialog");
                    dialog.setFrom(NewsFragment.centralName.get(last));

                    // Only the exact title "Nova Atualização" gets answer buttons. "Sim" sends the
                    // update command to each central index from 0 to getCentrais()-1, and "Não"
                    // has no listener.
                    if(titles.get(last).equals("Nova Atualização")){
                        dialog.setAnswerCallback("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for(int i = 0; i < ((ScreenConf) getActivity().getApplication()).getCentrais(); i++){
                                    ((ScreenConf) getActivity().getApplication()).sendToMelbeVelSocketCentral("[UPDATE:EXECUTE]", i, true);
                                }
                                Toast.makeText(getActivity(), "Atualizando central. Isto pode levar alguns minutos.", Toast.LENGTH_SHORT).show();
                            }
                        }, "Não", null);
                    }
                 }
            }
        });

        // set creator
        mListView.setMenuCreator(creator);

        // Runs after the lists are filled and listeners set, so it opens the dialog at once; only
        // the position is used by the listener.
        if(posToClickWhenCreate != -1) mListView.performItemClick(null, posToClickWhenCreate, 1);

        return mview;
    }

    /**
     * Only has effect if called before onCreateView; later calls wait until the view is rebuilt.
     */
    public void clickWhenCreate(int posToClickWhenCreate){
        this.posToClickWhenCreate = posToClickWhenCreate;
        Log.d("DEBUG", "CLICKADO");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only on tablets; the activity layout must have day, year, month and day_of_the_week
        // views.
        if(isTablet()) {
            // Day and year are shown as plain numbers by concatenating with an empty string.
            Calendar now = Calendar.getInstance();
            ((TextView) getActivity().findViewById(R.id.day)).setText("" + now.get(Calendar.DAY_OF_MONTH));
            ((TextView) getActivity().findViewById(R.id.year)).setText("" + now.get(Calendar.YEAR));

            // Calendar months are zero-based constants; each maps to a three-letter Portuguese
            // abbreviation.
            switch (now.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    ((TextView) getActivity().findViewById(R.id.month)).setText("JAN");
                    break;
                case Calendar.FEBRUARY:
                    ((TextView) getActivity().findViewById(R.id.month)).setText("FEV");
                    break;
                case Calendar.MARCH:
                    ((TextView) getActivity().findViewById(R.id.month)).setText("MAR");
                    break;
                case Calendar.APRIL:
                    ((TextView) getActivity().findViewById(R.id.month)).setText("ABR");
                    break;
                case Calendar.MAY:
                    ((TextView) getActivity().findViewById(R.id.month)).setText("MAI");
                    break;
                case Calendar.JUNE:
                    ((TextView) getActivity().findViewById(R.id.month)).setText("JUN");
                    break;
                case Calendar.JULY:
                    ((TextView) getActivity().findViewById(R.id.month)).setText("JUL");
                    break;
                case Calendar.AUGUST:
                    ((TextView) getActivity().findViewById(R.id.month)).setText("AGO");
                    break;
                case Calendar.SEPTEMBER:
                    ((TextView) getActivity().findViewById(R.id.month)).setText("SET");
                    break;
                case Calendar.OCTOBER:
                    ((TextView) getActivity().findViewById(R.id.month)).setText("OUT");
                    break;
                case Calendar.NOVEMBER:
                    ((TextView) getActivity().findViewById(R.id.month)).setText("NOV");
                    break;
                case Calendar.DECEMBER:
                    ((TextView) getActivity().findViewById(R.id.month)).setText("DEZ");
                    break;
            }

            // DAY_OF_WEEK runs from SUNDAY to SATURDAY; each maps to its Portuguese weekday name.
            switch (now.get(Calendar.DAY_OF_WEEK)){
                case Calendar.SUNDAY:
                    ((TextView) getActivity().findViewById(R.id.day_of_the_week)).setText("Domingo");
                    break;
                case Calendar.MONDAY:
                    ((TextView) getActivity().findViewById(R.id.day_of_the_week)).setText("Segunda");
                    break;
                case Calendar.TUESDAY:
                    ((TextView) getActivity().findViewById(R.id.day_of_the_week)).setText("Terça");
                    break;
                case Calendar.WEDNESDAY:
                    ((TextView) getActivity().findViewById(R.id.day_of_the_week)).setText("Quarta");
                    break;
                case Calendar.THURSDAY:
                    ((TextView) getActivity().findViewById(R.id.day_of_the_week)).setText("Quinta");
                    break;
                case Calendar.FRIDAY:
                    ((TextView) getActivity().findViewById(R.id.day_of_the_week)).setText("Sexta");
                    break;
                case Calendar.SATURDAY:
                    ((TextView) getActivity().findViewById(R.id.day_of_the_week)).setText("Sábado");
                    break;
            }
        }
    }
}

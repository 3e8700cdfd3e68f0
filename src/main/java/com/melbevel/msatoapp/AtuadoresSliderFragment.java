/*
 * Loads the modules registered on every central and shows them as ViewPager pages, one per module
 * type found. onCreateView shows a blocking progress dialog and starts a background task. For each
 * central, the task fetches the module list over HTTP, tags each module with the central's ip and
 * name, and files it into four arrays by its "tipo". MEGA modules are then put ahead of relays in
 * the relay array. onPostExecute closes the dialog and installs the pager adapter, which maps page
 * positions to flagged types and hands that type's array, as text, to AtuadoresFragment.
 */
package com.melbevel.msatoapp;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melbevel.init.R;
import com.melbevel.utils.ScreenConf;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Atuadores do Local
 */
public class AtuadoresSliderFragment extends Fragment
{
    /**
     * These values index modulesArray and hasModule, and they are the page number
     * AtuadoresFragment switches on; NUM_MODULES must equal their count.
     */
    public static final int RELAY_INDEX = 0;
    public static final int MEGA_INDEX = 1;
    public static final int DIMMER_INDEX = 2;
    public static final int RGB_INDEX = 3;
    private static final int NUM_MODULES = 4;

    private String ambientName;
    private int ambientNumber;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private int NUM_PAGES = 0;
    /**
     * Flags, in index order, the types that got at least one module. The background task writes
     * them, and the pager adapter reads them only after onPostExecute.
     */
    boolean[] hasModule = {false, false, false, false};
    ProgressDialog dialog;

    ScreenConf sc;
    /**
     * One JSON array per type, recreated empty on each onCreateView.
     */
    JSONArray modulesArray[];

    // create a new instance of the fragment
    public static AtuadoresSliderFragment newInstance()
    {
        return new AtuadoresSliderFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sc=(ScreenConf)this.getActivity().getApplication();

        modulesArray = new JSONArray[NUM_MODULES];
        modulesArray[RELAY_INDEX] = new JSONArray();
        modulesArray[MEGA_INDEX] = new JSONArray();
        modulesArray[DIMMER_INDEX] = new JSONArray();
        modulesArray[RGB_INDEX] = new JSONArray();

        LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.atuadores_screen_slide, container, false);

        // The dialog is not cancelable, so the user waits until onPostExecute (or leaving the
        // screen) closes it.
        dialog = ProgressDialog.show(getActivity(),
                "Por Favor Aguarde ...",
                "Carregando aplicativo ...", true);
        dialog.setCancelable(false);
        dialog.setIcon(R.drawable.logomsato);


        mPager = (ViewPager) ll.findViewById(R.id.pager);
        PagerTitleStrip pagerTitleStrip = (PagerTitleStrip) ll.findViewById(R.id.pager_title_strip);
        pagerTitleStrip.setNonPrimaryAlpha(0.0f);

        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // Centrals are numbered 0 to getCentrais()-1; each one's list is fetched in turn.
                for(int c = 0; c < sc.getCentrais(); c++) {
                    String httpT = sc.httpGet("http://" + sc.getServerip(c) + "/ws-moduloscadastrados.php?tipo=TODOS");
                    try {
                        // If one central's reply fails to parse, or an exception is thrown while
                        // reading it, the error is printed and the loop moves on. Modules already
                        // filed, including earlier ones from the same reply, are kept.
                        JSONArray json = new JSONArray(httpT);
                        for(int a=0; a<json.length(); a++){
                            // AtuadoresFragment later reads "ip" back to find the central for RGB
                            // commands.
                            json.getJSONObject(a).put("ip",sc.getServerip(c));
                            json.getJSONObject(a).put("name", sc.getServerNome(c));
                            // A "tipo" other than the four listed is ignored.
                            switch (json.getJSONObject(a).getString("tipo")) {
                                case "MEGA": {
                                    modulesArray[MEGA_INDEX].put(json.getJSONObject(a));
                                    // MEGA modules show on the relay page because of this flag and
                                    // the merge below.
                                    hasModule[RELAY_INDEX] = true; //Como eu tenho o MEGA, eu tenho o RELAY
                                    break;
                                }
                                case "RGB": {
                                    modulesArray[RGB_INDEX].put(json.getJSONObject(a));
                                    hasModule[RGB_INDEX] = true;
                                    break;
                                }
                                case "DIMMER": {
                                    modulesArray[DIMMER_INDEX].put(json.getJSONObject(a));
                                    hasModule[DIMMER_INDEX] = true;
                                    break;
                                }
                                case "RELAY": {
                                    modulesArray[RELAY_INDEX].put(json.getJSONObject(a));
                                    hasModule[RELAY_INDEX] = true;
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    catch (NullPointerException e){
                        e.printStackTrace();
                    }
                }

                //Juntar megas ao array de relés, com os megas primeiro
                JSONArray tmp = modulesArray[RELAY_INDEX];
                // Example: megas [M1, M2] and relays [R1] become [M1, M2, R1]; the MEGA array
                // itself is left as it was.
                modulesArray[RELAY_INDEX] = new JSONArray();
                for(int i = 0; i < modulesArray[MEGA_INDEX].length(); i++){
                    try {
                        modulesArray[RELAY_INDEX].put(modulesArray[MEGA_INDEX].getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for(int i = 0; i < tmp.length(); i++){
                    try {
                        modulesArray[RELAY_INDEX].put(tmp.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The dialog is cancelled before the view check, so it closes even when the screen
                // is gone.
                dialog.cancel();
                // The screen may have been left (or rotated) while loading
                if (getView() == null) return;
                //Load into viewPager
                mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
                mPager.setAdapter(mPagerAdapter);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return ll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The wait dialog goes with the screen, even while the load still runs
        dialog.dismiss();
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        public ScreenSlidePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Finds the (position+1)-th flagged type. Example: flags {true, false, false, true}
            // map position 0 to RELAY_INDEX and position 1 to RGB_INDEX.
            int x;
            int referencePosition = 0;
            int pagePosition = -1;
            for(x = 0; x < NUM_MODULES; x++){
                if(hasModule[x]){
                    referencePosition++;
                    if(position + 1 == referencePosition){
                        pagePosition = x;
                        break;
                    }
                }
            }
            return AtuadoresFragment.newInstance(pagePosition, modulesArray[pagePosition].toString());
        }

        @Override
        public int getCount()
        {
            // Counts the flagged types, and counts MEGA only when relay is not flagged. Flags
            // {true, false, false, true} give 2. The result is kept in NUM_PAGES for the titles.
            NUM_PAGES=0;
            for(int x = 0; x < hasModule.length; x++){
                if(hasModule[x]){
                    if(x == MEGA_INDEX){
                        if(!hasModule[RELAY_INDEX]){
                            NUM_PAGES++;
                        }
                    }else{
                        NUM_PAGES++;
                    }
                }
            }
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Example: "Página 2 de 2". This relies on getCount having set NUM_PAGES first.
            return "Página " + String.valueOf(position + 1) + " de " + String.valueOf(NUM_PAGES);
        }
    }
}

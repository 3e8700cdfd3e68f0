/*
 * Shows the lighting screens of one ambient as swipeable pages, one child fragment per page, under
 * a "Página x de y" title strip. The page count is the ambient's illumination screens plus its RGB
 * screens, both counted by the ScreenConf application object when the view is created. On each
 * resume, if the first central of the ambient has no live connection, it requests that central's
 * status over HTTP using its stored mac and feeds each bracketed part of the reply to the home
 * activity's onSocketListen, as if it had come from the socket.
 */
package com.melbevel.msatoapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melbevel.init.R;
import com.melbevel.utils.DatabaseHandler;
import com.melbevel.utils.QueryJSON;
import com.melbevel.utils.ScreenConf;

public class IluminationSliderFragment extends Fragment {

    private int ambientNumber;
    private String ambientName;
    private int NUM_PAGES = 0;

    private static final String AMBIENT_NUMBER_EXTRA = "IluSliderAmbientNumber";
    private static final String AMBIENT_NAME_EXTRA = "IluSliderAmbientName";

    /**
     * Ambient number and name travel in the arguments bundle so they survive the fragment being
     * recreated by the system.
     */
    public static IluminationSliderFragment newInstance(int ambientNumber, String ambientName) {
        IluminationSliderFragment f = new IluminationSliderFragment();

        Bundle args = new Bundle();

        args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber);
        args.putString(AMBIENT_NAME_EXTRA, ambientName);

        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ambientName = getArguments().getString(AMBIENT_NAME_EXTRA);
        ambientNumber = getArguments().getInt(AMBIENT_NUMBER_EXTRA);

        ScreenConf application = (ScreenConf)getActivity().getApplication();

        // Computed anew in every onCreateView, so the pager reflects the counts current when the
        // view is built.
        NUM_PAGES = application.calculateNTelasIlum(ambientNumber)+application.calculateNTelasRGB(ambientNumber);

        LinearLayout inflatedview = (LinearLayout)inflater.inflate(
                R.layout.activity_screen_slide, container, false);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) inflatedview.findViewById(R.id.pager);
        // The child fragment manager is used because the pages live inside this fragment rather
        // than directly in the activity.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        PagerTitleStrip titleStrip = (PagerTitleStrip) inflatedview.findViewById(R.id.pager_title_strip);
        // Alpha 0 hides the titles of the neighbouring pages, leaving only the current one
        // visible.
        titleStrip.setNonPrimaryAlpha(0);

        return inflatedview;
    }

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next pages.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is built from the ambient number, the ambient name and its own page index.
            return IluminationScreenPieceOfFragment.newInstance(ambientNumber, position, ambientName);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Example: position 1 of 5 pages gives "Página 2 de 5".
            return "Página " + (position+1) + " de " + NUM_PAGES;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final ScreenConf sc = (ScreenConf)getActivity().getApplication();
        // Only the first central returned for the ambient is checked; sm is indexed by that
        // central number.
        final int centralNumber = sc.getCentralNumber(ambientNumber).get(0);
        if(!sc.sm[centralNumber].isConnected()) {
            String mac = new DatabaseHandler(getActivity()).getUserDetails(centralNumber).get("mac");
            QueryJSON.QueryDone qjDoneListen = new QueryJSON.QueryDone() {
                @Override
                public void onQueryDone(String jsonStr) {
                    String jsonTemp = jsonStr;
                    int firstIndex, lastIndex;
                    // Splits the reply into pieces from the first "[" to the first "]" inclusive:
                    // "[a][b]" yields "[a]" then "[b]". The loop ends once either bracket is
                    // missing, so trailing text without a pair is dropped.
                    while ((firstIndex = jsonTemp.indexOf("[")) != -1 && jsonTemp.indexOf("]")!=-1) {
                        lastIndex = jsonTemp.indexOf("]")+1;
                        sc.getHomeActivity().onSocketListen(sc.getServerip(centralNumber), jsonTemp.substring(firstIndex, lastIndex));
                        // The log line leaves out the closing bracket.
                        Log.d("DEBUG", jsonTemp.substring(firstIndex, lastIndex-1));
                        jsonTemp = jsonTemp.substring(lastIndex);
                    }
                }
            };
            String requestString = "https://status-store.example/Central/"+mac+"/Status.json";
            QueryJSON listenRequest = new QueryJSON(requestString, qjDoneListen);
            listenRequest.execute();

            // The toast appears as soon as the request starts, not when the reply arrives.
            sc.showToast(getActivity(), "Buscando status remotamente");
        }
    }
}

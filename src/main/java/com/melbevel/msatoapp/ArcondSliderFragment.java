/*
 * Hosts a swipeable set of air-conditioner pages for one ambient, one ArcondPieceOfFragment per
 * page. The page count comes from the application's calculateNTelasArcond, and a count of -1 makes
 * the fragment restart its activity instead of building a view. The pager adapter creates each
 * page with the ambient number, its zero-based position as the page index and the ambient name,
 * and titles it with its page number out of the total.
 */
package com.melbevel.msatoapp;

import android.content.Intent;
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
import com.melbevel.utils.ScreenConf;

public class ArcondSliderFragment extends Fragment {

    private static final String AMBIENT_NAME_EXTRA = "AirSliderAmbientName";
    private static final String AMBIENT_NUMBER_EXTRA = "AirSliderAmbientNumber";
    private int NUM_PAGES = 0;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private int ambientNumber;
    private String ambientName;

    public static ArcondSliderFragment newInstance(int ambientNumber, String ambientName) {
        ArcondSliderFragment fragment = new ArcondSliderFragment();
        Bundle args = new Bundle();
        args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber);
        args.putString(AMBIENT_NAME_EXTRA, ambientName);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ambientName = getArguments().getString(AMBIENT_NAME_EXTRA);
        ambientNumber = getArguments().getInt(AMBIENT_NUMBER_EXTRA);

        //Descobre quantas telas serão necessárias
        NUM_PAGES = ((ScreenConf) getActivity().getApplication()).calculateNTelasArcond(ambientNumber);

        // Restarts the hosting activity with the intent it was launched with. Returning null
        // leaves this fragment with no view.
        if(NUM_PAGES == -1) {
            Log.d("DEBUG", "REINIT");
            Intent intent = getActivity().getIntent();
            getActivity().finish();
            this.startActivity(intent);
            return null;
        }

        // Carrega o Slider
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.activity_screen_slide, container, false);
        mPager = (ViewPager) rootView.findViewById(R.id.pager);

        // The child fragment manager ties the pages to this fragment's lifecycle. The state
        // adapter removes pages that leave the screen and keeps their saved state.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        PagerTitleStrip pagerTitleStrip = (PagerTitleStrip) rootView.findViewById(R.id.pager_title_strip);
        // Alpha 0 hides the titles of the neighbouring pages, so only the current page's title
        // shows.
        pagerTitleStrip.setNonPrimaryAlpha(0);

        return rootView;
    }


    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position > NUM_PAGES) return null;
            return ArcondPieceOfFragment.newInstance(ambientNumber, position, ambientName);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position is zero-based, so with 3 pages position 0 reads "Página 1 de 3".
            return "Página " + (position + 1) + " de " + NUM_PAGES;
        }
    }
}

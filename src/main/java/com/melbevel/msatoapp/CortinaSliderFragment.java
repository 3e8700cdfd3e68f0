/*
 * Hosts a ViewPager that shows one CortinaPieceOfFragment per curtain screen of an ambient. The
 * page count comes from ScreenConf.calculateNTelasCortina each time the view is created. The inner
 * adapter builds each page from the ambient number and name, passing its position as the screen
 * number.
 */
package com.melbevel.msatoapp;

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

public class CortinaSliderFragment extends Fragment{
    /**
     * Same key strings as CortinaPieceOfFragment uses, but read only from this fragment's own
     * bundle.
     */
    private static final String AMBIENT_NUMBER_EXTRA = "CortinaAmbientNumber";
    private static final String AMBIENT_NAME_EXTRA = "CortinaAmbientName";
    /**
     * The number of pages to show in the pager.
     */
    private int NUM_PAGES = 1;
    /**
     * The pager widget, which handles animation and allows swiping horizontally between pages.
     */
    private ViewPager mPager;
    private int ambientNumber;
    private String ambientName;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    public static CortinaSliderFragment newInstance(int ambientNumber, String ambientName){
        CortinaSliderFragment fragment = new CortinaSliderFragment();
        Bundle args = new Bundle();
        args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber);
        args.putString(AMBIENT_NAME_EXTRA, ambientName);
        fragment.setArguments(args);
        return fragment;
    }

    public CortinaSliderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ambientName = getArguments().getString(AMBIENT_NAME_EXTRA);
        ambientNumber = getArguments().getInt(AMBIENT_NUMBER_EXTRA);
        ScreenConf sc = (ScreenConf) getActivity().getApplication();
        // Set before the adapter is built, so getCount and the page titles see this ambient's
        // count.
        NUM_PAGES = sc.calculateNTelasCortina(ambientNumber);
        LinearLayout thisView = (LinearLayout) inflater.inflate(R.layout.activity_screen_slide, container, false);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) thisView.findViewById(R.id.pager);
        // The child fragment manager ties the page fragments to this fragment rather than to the
        // activity.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        PagerTitleStrip titleStrip = (PagerTitleStrip)thisView.findViewById(R.id.pager_title_strip);
        // Alpha 0 hides the titles of the neighbouring pages, leaving only the current page's
        // title visible.
        titleStrip.setNonPrimaryAlpha(0.0f);

        return thisView;
    }



    /**
     * A pager adapter that shows one CortinaPieceOfFragment per curtain screen.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The zero-based pager position becomes the screen number, which the page turns into
            // its config key.
            return CortinaPieceOfFragment.newInstance(ambientNumber, position, ambientName);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position){
            // Titles count from one: position 0 of 3 pages reads "Página 1 de 3".
            return "Página "+ (position+1) + " de " + NUM_PAGES;
        }
    }
}

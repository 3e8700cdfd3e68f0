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

/*

    This class represents the Slider, that will be the parent of all
    the Fragments for each screen

*/
public class TVSliderFragment extends Fragment{

    /**
     * Must stay in step with the screen numbers TVPieceOfFragment handles, since each page
     * position becomes its screen number.
     */
    private final int NUM_PAGES = 2;

	// Variables
	private ViewPager mPager;
    private PagerAdapter mPagerAdapter;


    //Extras
    private static final String AMBIENT_NUMBER_EXTRA = "TvSliderAmbientNumber";
    private static final String AMBIENT_NAME_EXTRA = "TvSliderAmbientName";

    //Variables
    private int ambientNumber;
    private String ambientName;

    // Creates a new fragment with the ambientNumber and ambientName passed as argument
    public static TVSliderFragment newInstance(int ambientNumber, String ambientName) {
        TVSliderFragment f = new TVSliderFragment();

        // Setting the arguments
        Bundle args = new Bundle();
        args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber);
        args.putString(AMBIENT_NAME_EXTRA, ambientName);
        f.setArguments(args);

        return f;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){

    	super.onCreate(savedInstanceState);

        //Getting the info from the arguments
        this.ambientName = this.getArguments().getString(AMBIENT_NAME_EXTRA);
        this.ambientNumber = this.getArguments().getInt(AMBIENT_NUMBER_EXTRA);

        LinearLayout ly = (LinearLayout) inflater.inflate(R.layout.activity_screen_slide, container, false);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) ly.findViewById(R.id.pager);
        // FragmentStatePagerAdapter may destroy pages that are off screen and rebuild them later
        // through getItem, so each page has to rebuild itself from its arguments.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        PagerTitleStrip pagerTitleStrip = (PagerTitleStrip) ly.findViewById(R.id.pager_title_strip);
        // An alpha of 0 hides the titles of the side pages, so only the current page's title
        // shows.
        pagerTitleStrip.setNonPrimaryAlpha(0);

        return ly;

	}


    // Adapter that creates a page for each screen
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position becomes the screen number, so page 0 is the remote and page 1 is the
            // numeric pad.
            return TVPieceOfFragment.newInstance(ambientNumber, position, ambientName);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // With two pages, position 0 gives "Página 1 de 2".
            return "Página " + (position + 1) + " de " + getCount();
        }

    }

}

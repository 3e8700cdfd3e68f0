/*
 * Hosts the two cable/satellite remote pages of an ambient in a swipeable ViewPager. Its arguments
 * carry the ambient number and name, which the inner adapter passes to each page it creates. The
 * adapter's position becomes the page's screen number, so page 0 is the control pad and page 1 the
 * numeric pad.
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

public class CaboSatSliderFragment extends Fragment {

	private static final String AMBIENT_NUMBER_EXTRA = "CaboSatAmbientNumber";
	private static final String AMBIENT_NAME_EXTRA = "CaboSatAmbientName";

	private int ambientNumber;
	private PagerAdapter mPagerAdapter;
	private String ambientName;

	/**
	 * Must match the screen numbers CaboSatPieceOfFragment handles, 0 and 1; a higher count would
	 * produce pages with no view.
	 */
	private final int NUM_PAGES = 2;

	private ViewPager mPager;

	public CaboSatSliderFragment() {

	}

	public static CaboSatSliderFragment newInstance(int ambientNumber,
			String ambientName) {
		CaboSatSliderFragment sf = new CaboSatSliderFragment();
		Bundle args = new Bundle();
		args.putInt(AMBIENT_NUMBER_EXTRA, ambientNumber);
		args.putString(AMBIENT_NAME_EXTRA, ambientName);
		sf.setArguments(args);
		return sf;
	}

	public View onCreateView(LayoutInflater l, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ambientName = this.getArguments().getString(AMBIENT_NAME_EXTRA);
		ambientNumber = this.getArguments().getInt(AMBIENT_NUMBER_EXTRA);
		
		LinearLayout rl = (LinearLayout) l.inflate(R.layout.activity_screen_slide,
				container, false);
		
		mPager = (ViewPager) rl.findViewById(R.id.pager);
		// The child fragment manager keeps the page fragments nested inside this fragment.
		mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		PagerTitleStrip pst = (PagerTitleStrip) rl.findViewById(R.id.pager_title_strip);
		// Alpha 0 hides the neighbouring pages' titles, so only the current page's title shows.
		pst.setNonPrimaryAlpha(0);
		return rl;
	}

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return CaboSatPieceOfFragment.newInstance(ambientNumber, position, ambientName);
			
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 0 gives "Página 1 de 2".
			return "Página " + (position + 1) +
			" de " + NUM_PAGES;
	    }

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

	}	
}

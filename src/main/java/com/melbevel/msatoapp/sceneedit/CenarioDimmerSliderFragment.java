/*
 * Pages through the centrals, showing one dimmer page per central. numeroDeCentrais from the
 * arguments sets the page count, and each page position is handed to newPage as the central index,
 * so page 0 edits central 0. The finish button replaces the whole screen with NovoCenarioFragment,
 * and the pages go with it.
 */
package com.melbevel.msatoapp.sceneedit;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melbevel.init.R;

public class CenarioDimmerSliderFragment extends Fragment {

	/**
	 * Bundle key that newInstance writes and onCreate reads the central count under.
	 */
	private static final String CENTRAIS_NUMBER = "numeroDeCentrais";

	/**
	 * Page count; it stays 0 without arguments, which leaves the pager empty.
	 */
	int numeroDeCentrais;

	public static CenarioDimmerSliderFragment newInstance(int numeroDeCentrais) {
		CenarioDimmerSliderFragment fragment = new CenarioDimmerSliderFragment();
		Bundle args = new Bundle();
		args.putInt(CENTRAIS_NUMBER, numeroDeCentrais);
		fragment.setArguments(args);
		return fragment;
	}

	public CenarioDimmerSliderFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			numeroDeCentrais = getArguments().getInt(CENTRAIS_NUMBER);
		}
	}

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout sliderLayout = (LinearLayout) inflater.inflate(R.layout.slider_cen_fragment, container, false);

		mPager = (ViewPager)sliderLayout.findViewById(R.id.pager);
		// The child fragment manager is used because the pages live inside this fragment rather
		// than in the activity.
		mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);

		PagerTitleStrip titleStrip = (PagerTitleStrip) sliderLayout.findViewById(R.id.pager_title_strip);
		// Alpha 0 hides the titles of the neighbouring pages, so only the current page's title
		// shows.
		titleStrip.setNonPrimaryAlpha(0);

		// Zero height with weight 9 makes the slider take its weighted share of the parent's
		// height.
		sliderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				0,
				9f));

		Button finalizar = (Button) sliderLayout.findViewById(R.id.slider_cen_fragment_save_bt);
		finalizar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCenariosFragment();
			}
		});

		return sliderLayout;
	}

	/**
	 * A plain transaction is enough here; when the pages are destroyed along with this fragment,
	 * their onDestroy removes their own listeners.
	 */
	private void loadCenariosFragment() {
		// Create new fragment and transaction
		Fragment newFragment = new NovoCenarioFragment();
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		// Replace whatever is in the linear_fragment view with this fragment
		transaction.replace(R.id.linear_fragment, newFragment);

		// Commit the transaction
		transaction.commit();
	}

	/**
	 * The page for one central; the relay and RGB sliders override this.
	 */
	protected Fragment newPage(int position) {
		return CenarioDimmerFragment.newInstance(position);
	}

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Position doubles as the central index given to the page.
			return newPage(position);
		}

		@Override
		public int getCount() {
			return numeroDeCentrais;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles count from one, for example position 0 of 3 gives "Página 1 de 3".
			return "Página " + (position + 1) + " de " + numeroDeCentrais;
		}
	}
}

/*
 * Gives CenarioDimmerSliderFragment's per-central pager its relay pages. newInstance reuses the
 * pager Bundle built for the same central count, and newPage supplies the page for each central.
 */
package com.melbevel.msatoapp.sceneedit;

import android.support.v4.app.Fragment;

/**
 * Pages one CenarioRelayFragment per central; the rest is CenarioDimmerSliderFragment's.
 */
public class CenarioRelaySliderFragment extends CenarioDimmerSliderFragment {

	public static CenarioRelaySliderFragment newInstance(int numeroDeCentrais) {
		CenarioRelaySliderFragment fragment = new CenarioRelaySliderFragment();
		fragment.setArguments(CenarioDimmerSliderFragment.newInstance(numeroDeCentrais).getArguments());
		return fragment;
	}

	@Override
	protected Fragment newPage(int position) {
		// The page position is used as the central index.
		return CenarioRelayFragment.newInstance(position);
	}
}

/*
 * Gives CenarioDimmerSliderFragment's per-central pager its RGB pages. newInstance reuses the
 * pager Bundle built for the same central count, and newPage supplies the page for each central.
 */
package com.melbevel.msatoapp.sceneedit;

import android.support.v4.app.Fragment;

/**
 * Pages one CenarioRGBFragment per central; the rest is CenarioDimmerSliderFragment's.
 */
public class CenarioRGBSliderFragment extends CenarioDimmerSliderFragment {

	public static CenarioRGBSliderFragment newInstance(int numeroDeCentrais) {
		CenarioRGBSliderFragment fragment = new CenarioRGBSliderFragment();
		fragment.setArguments(CenarioDimmerSliderFragment.newInstance(numeroDeCentrais).getArguments());
		return fragment;
	}

	@Override
	protected Fragment newPage(int position) {
		// The page position is used as the central index.
		return CenarioRGBFragment.newInstance(position);
	}
}

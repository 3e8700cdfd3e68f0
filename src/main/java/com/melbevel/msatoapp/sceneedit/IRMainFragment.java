/*
 * Fragment that accepts back-button and fragment-replace callbacks; both handlers are empty, so
 * neither event changes anything.
 */
package com.melbevel.msatoapp.sceneedit;

import android.support.v4.app.Fragment;

import com.melbevel.msatoapp.helper.BackButtonListener;
import com.melbevel.msatoapp.helper.FragmentReplacer;

public class IRMainFragment extends Fragment implements BackButtonListener, FragmentReplacer.OnFragmentReplaceListener{

    @Override
    public void onBackButtonPressed() {

    }

    @Override
    public void onReplace() {

    }
}

/*
 * Swaps the fragment shown in a container after notifying every registered listener through
 * onReplace. The listener list is static and shared across the process. A listener that
 * unregisters itself from inside onReplace is parked in toRemove and dropped after the
 * notification pass, so the list never changes under the running loop.
 */
package com.melbevel.msatoapp.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

//Simple class to replace the fragments in the container view in the Activity
public abstract class FragmentReplacer {

    private static ArrayList<OnFragmentReplaceListener> replaceListeners = new ArrayList<>();
    private static boolean isIterating = false;
    private static ArrayList<OnFragmentReplaceListener> toRemove = new ArrayList<>();

    public static void replace(FragmentManager fragmentManager, Fragment fragment, int resId){
        for (OnFragmentReplaceListener replaceListener : replaceListeners) {
            isIterating = true;
            replaceListener.onReplace();
        }
        for (OnFragmentReplaceListener listener : toRemove) {
            replaceListeners.remove(listener);
        }
        toRemove.clear();
        isIterating = false;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(resId, fragment);
        // commitAllowingStateLoss lets the swap proceed even after the activity saved its state,
        // though the change may then be lost on restore.
        ft.commitAllowingStateLoss();
    }

    public static void replace(FragmentManager fragmentManager, Fragment fragment, int resId, String backstackName) {
        for (OnFragmentReplaceListener replaceListener : replaceListeners) {
            isIterating = true;
            replaceListener.onReplace();
        }
        for (OnFragmentReplaceListener listener : toRemove) {
            replaceListeners.remove(listener);
        }
        toRemove.clear();
        isIterating = false;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The third argument becomes the fragment's tag, so backstackName is not pushed onto the
        // back stack here.
        ft.replace(resId, fragment, backstackName);
        ft.commitAllowingStateLoss();
    }

    public static void addOnFragmentReplaceListener(OnFragmentReplaceListener listener){
        replaceListeners.add(listener);
    }

    public static void removeOnFragmentReplaceListener(OnFragmentReplaceListener listener){
        // Removal is deferred while listeners are being notified
        if(isIterating){
            toRemove.add(listener);
        }else{
            replaceListeners.remove(listener);
        }
    }

    public interface OnFragmentReplaceListener{
        void onReplace();
    }

}

/*
 * A Slide transition that moves views along the edge given to its constructor. It overrides both
 * capture steps with empty bodies and hands animator creation to Slide unchanged.
 */
package com.melbevel.utils.transitions;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.transition.Slide;
import android.transition.TransitionValues;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DrawerExpandTransition extends Slide {

    public DrawerExpandTransition(int slideEdge) {
        super(slideEdge);
    }

    /**
     * The empty bodies skip Slide's own value capture, so nothing is recorded into
     * transitionValues for either scene.
     */
    @Override
    public void captureStartValues(TransitionValues transitionValues) {

    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {

    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {

        return super.createAnimator(sceneRoot, startValues, endValues);
    }
}

/*
 * Gives a row a single animator that raises its alpha from 0 to 1. No duration or start delay is
 * set here.
 */
package org.lorsanex.footstone.adapter.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class AlphaInAnimation implements BaseAnimation {

    @Override
    public Animator[] getAnimators(View view) {
        // Fades the view in from fully transparent.
        return new Animator[]{ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)};
    }
}

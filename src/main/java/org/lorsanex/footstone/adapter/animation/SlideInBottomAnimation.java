/*
 * Gives a row one animator that moves its translationY from its measured height down to 0. The row
 * must already be measured, or the slide has no distance.
 */
package org.lorsanex.footstone.adapter.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class SlideInBottomAnimation implements BaseAnimation {

    @Override
    public Animator[] getAnimators(View view) {
        // Rises from one own height below its place.
        return new Animator[]{ObjectAnimator.ofFloat(view, "translationY", view.getMeasuredHeight(), 0)};
    }
}

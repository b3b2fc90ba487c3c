package org.lorsanex.footstone.adapter.animation;

import android.animation.Animator;
import android.view.View;

/**
 * Load animation of a row: the animators to run on the row's view.
 */
public interface BaseAnimation {
    Animator[] getAnimators(View view);
}

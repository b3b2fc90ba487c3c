package org.lorsanex.footstone.adapter.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class AlphaInAnimation implements BaseAnimation {
    private final float startAlpha;

    public AlphaInAnimation() {
        this(0f);
    }

    /**
     * @param from the alpha which view will start from
     */
    public AlphaInAnimation(float from) {
        this.startAlpha = from;
    }

    @Override
    public Animator[] getAnimators(View view) {
        return new Animator[]{ObjectAnimator.ofFloat(view, "alpha", startAlpha, 1f)};
    }
}

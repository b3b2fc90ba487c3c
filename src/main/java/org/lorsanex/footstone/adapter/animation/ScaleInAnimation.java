/*
 * Builds a pair of animators that grow a view's horizontal and vertical scale together, from a
 * chosen start value up to full size.
 */
package org.lorsanex.footstone.adapter.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class ScaleInAnimation implements BaseAnimation{
    private final float startScale;

    public ScaleInAnimation(){
        // With no argument the view starts at half size, so both axes run from 0.5 to 1.
        this(0.5f);
    }

    /**
     * @param from the scale which view will start from
     */
    public ScaleInAnimation(float from){
        this.startScale = from;
    }

    @Override
    public Animator[] getAnimators(View view){
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view,"scaleX",startScale,1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view,"scaleY",startScale,1f);
        // The caller gets both animators and must play them together for the view to scale evenly.
        return new ObjectAnimator[]{scaleX, scaleY};
    }
}

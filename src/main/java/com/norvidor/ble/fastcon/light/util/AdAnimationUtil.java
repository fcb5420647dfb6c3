/*
 * Static helpers that fade a view in or out with a single, non-repeating alpha animation.
 * setFillAfter keeps the end alpha, so a view faded out stays invisible even though its visibility
 * is left unchanged.
 */
package com.norvidor.ble.fastcon.light.util;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class AdAnimationUtil {

    public static void setShowAlpha(View view) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setRepeatCount(0);
        view.startAnimation(alphaAnimation);
    }


    public static void setDismissAlpha(View view) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setRepeatCount(0);
        view.startAnimation(alphaAnimation);
    }

    /**
     * Same fade-in as setShowAlpha, but over 100 ms instead of 1000 ms.
     */
    public static void setBannerShowAlpha(View view) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(100);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setRepeatCount(0);
        view.startAnimation(alphaAnimation);
    }


}

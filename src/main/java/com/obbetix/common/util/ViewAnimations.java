/*
 * Builds ObjectAnimators for a few named attention and entrance effects on a View. createAnimator
 * maps a name to one of the factory methods, each of which animates View properties named as
 * strings, such as scaleX, translationX, rotation and alpha. Each animator is returned unstarted
 * and without a set duration, so the caller sets timing and calls start(), and the view is left at
 * the final keyframe values.
 */
package com.obbetix.common.util;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.text.TextUtils;
import android.view.View;

public class ViewAnimations {
    public static ObjectAnimator createAnimator(View target, String animString){
        ObjectAnimator anim=null;
        // An empty or null name gives null, and so does any name not listed below, so callers must
        // check the result before starting it.
        if (TextUtils.isEmpty(animString)){
            return null;
        }
        switch (animString){
            case "pulse":
                anim = createPulse(target);
                break;
            case "shake":
                anim = createShake(target);
                break;
            case "swing":
                anim = createSwing(target);
                break;
            case "bounce":
                anim = createBounce(target);
                break;
            case "tada":
                anim = createTada(target);
                break;
            case "sliderLeft":
                anim = createSliderLeft(target);
                break;
            case "sliderRight":
                anim = createSliderRight(target);
                break;
        }
        return anim;
    }
    /**
     * The view grows to 110 percent on both axes and returns to its normal size.
     */
    public static ObjectAnimator createPulse(View target){
        PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.1f,1f);
        PropertyValuesHolder holder2= PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.1f,1f);
        return ObjectAnimator.ofPropertyValuesHolder(target,holder2,holder1);
    }

    public static ObjectAnimator createShake(View target){
        // Values are pixel offsets. The view swings 25 pixels each way twice, then 15, then 6, and
        // settles back at 0.
        return ObjectAnimator.ofFloat(target,"translationX", 0,25,-25,25,-25,15,-15,6, -6,0);
    }

    public static ObjectAnimator createSwing(View target){
        PropertyValuesHolder holder1= PropertyValuesHolder.ofFloat("alpha", 0, 1);
        // Rotation is in degrees, swinging from 10 down to 3 each way before settling at 0, while
        // the view fades in from invisible.
        PropertyValuesHolder holder2= PropertyValuesHolder.ofFloat("rotation", 0, 10,-10,6,-6,3,-3,0);
        return ObjectAnimator.ofPropertyValuesHolder(target,holder1,holder2);
    }

    public static ObjectAnimator createBounce(View target){
        PropertyValuesHolder holder1= PropertyValuesHolder.ofFloat("alpha", 0, 1);
        // The keyframes are evenly spaced: seven values give six equal slices, so the repeated
        // zeros at each end hold the view still for the first and last sixth while the jumps of 30
        // and then 15 pixels happen in the middle.
        PropertyValuesHolder holder2= PropertyValuesHolder.ofFloat("translationY", 0,0, -30,0,-15,0,0);
        return ObjectAnimator.ofPropertyValuesHolder(target,holder1,holder2);
    }
    public static ObjectAnimator createTada(View target){
        PropertyValuesHolder holder1= PropertyValuesHolder.ofFloat("alpha", 0, 1);
        // Ten values give nine equal slices: the view shrinks to 90 percent, then stays at 110
        // percent for most of the run before returning to normal size.
        PropertyValuesHolder holder2= PropertyValuesHolder.ofFloat("scaleX", 1, 0.9f,0.9f,1.1f,1.1f,1.1f,1.1f,1.1f,1.1f,1);
        PropertyValuesHolder holder3= PropertyValuesHolder.ofFloat("scaleY", 1, 0.9f,0.9f,1.1f,1.1f,1.1f,1.1f,1.1f,1.1f,1);
        // While scaled up, the view wobbles between -3 and 3 degrees and ends level.
        PropertyValuesHolder holder4= PropertyValuesHolder.ofFloat("rotation", 0, -3,-3,3,-3,3,-3,3,-3,0);
        return ObjectAnimator.ofPropertyValuesHolder(target,holder1,holder2,holder3,holder4);
    }
    public static ObjectAnimator createSliderLeft(View target){
        PropertyValuesHolder holder1= PropertyValuesHolder.ofFloat("alpha", 0,1);
        // The view starts 100 pixels to the left of its laid-out position and slides in while
        // fading from invisible to opaque.
        PropertyValuesHolder holder2= PropertyValuesHolder.ofFloat("translationX", -100, 0);
        return ObjectAnimator.ofPropertyValuesHolder(target,holder1,holder2);
    }
    public static ObjectAnimator createSliderRight(View target){
        PropertyValuesHolder holder1= PropertyValuesHolder.ofFloat("alpha", 0,1);
        // This mirrors createSliderLeft, starting 100 pixels to the right.
        PropertyValuesHolder holder2= PropertyValuesHolder.ofFloat("translationX", 100, 0);
        return ObjectAnimator.ofPropertyValuesHolder(target,holder1,holder2);
    }
}

/*
 * AnimateBG replaces a view's background with a two-colour TransitionDrawable and starts fading
 * from start to end over duration milliseconds.
 */
package com.bravimex;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;

public class Utils {
    public static void AnimateBG(View v,int start,int end,int duration)
    {
        ColorDrawable[] color = {new ColorDrawable(start),new ColorDrawable(end)};
        TransitionDrawable trans = new TransitionDrawable(color);
        v.setBackground(trans);
        trans.startTransition(duration);
    }
}

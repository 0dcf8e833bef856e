package com.obnomex.landeszeitung.views.animations;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * View animations of the app's screens.
 */
public class AnimationUtils {

    /** Same duration as the fade-in of MainActivity's top bar buttons. */
    private static final long FADE_DURATION = 1000;

    /**
     * Fades a visible view out and then sets it GONE, the state a fade-in starts from. A view that
     * is not visible is left alone.
     */
    public static void fadeOutView(final View view) {
        // An invisible or GONE view keeps its state and is not animated.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        // 1000 ms.
        animation.setDuration(FADE_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // Without fillAfter the view is drawn at full alpha again once the animation ends;
                // setting GONE is what removes it.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        view.startAnimation(animation);
    }
}

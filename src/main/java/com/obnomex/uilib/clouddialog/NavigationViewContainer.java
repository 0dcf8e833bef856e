/*
 * Keeps a stack of ViewContainter pages mirrored in this ViewAnimator's children, so the top page
 * is the last child and the one shown. pushView pauses the top, appends the new page and moves
 * forward. popView pauses and detaches the top, steps back and removes its view. When the slide
 * ends, or at once without animation, a listener resumes the new top and hides the covered or
 * popped page.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.obnomex.landeszeitung.R;

import java.util.Stack;

@SuppressWarnings("unused")
public class NavigationViewContainer extends ViewAnimator {

    enum NavigationAnimation {
        NoAnimation,
        PushAnimation,
        PopAnimation
    }

    private Stack<ViewContainter> viewStack = new Stack<ViewContainter>();
    /**
     * Page taken off by the last popView; the pop listener hides and clears it, and pushView
     * clears it too.
     */
    private ViewContainter poppedView = null;
    private Animation popInAnimation;
    private Animation popOutAnimation;
    private Animation pushInAnimation;
    private Animation pushOutAnimation;

    public NavigationViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        popInAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_in);
        popOutAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_out);

        pushInAnimation = AnimationUtils.loadAnimation(context, R.anim.push_in);
        pushOutAnimation = AnimationUtils.loadAnimation(context, R.anim.push_out);

        pushInAnimation.setAnimationListener(pushAnimationListener);
        popOutAnimation.setAnimationListener(popAnimationListener);
        // Children set to GONE are not measured, so pages hidden under the top do not size this
        // container.
        setMeasureAllChildren(false);
    }


    public ViewContainter getTopView() {
        return viewStack.peek();
    }

    Animation.AnimationListener pushAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (viewStack.size() > 0)
                viewStack.peek().onResume();
            // The covered page is second from the top; hiding it only here keeps it visible while
            // it slides out.
            if (viewStack.size() > 1)
                viewStack.get(viewStack.size() - 2).hide();
        }
    };


    Animation.AnimationListener popAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (viewStack.size() > 0)
                viewStack.peek().onResume();
            if (poppedView != null) {
                poppedView.hide();
            }
            poppedView = null;
            System.gc();
        }
    };


    /**
     * There is no animation when animate is false, push animations when addView is true, and pop
     * animations otherwise. popFront enables the in animation and popBack the out one. For
     * example, popView(true) passes (true, false, true, true) and gets popInAnimation and
     * popOutAnimation.
     */
    private void setAnimations(boolean animate, boolean addView, boolean popFront, boolean popBack) {
        NavigationAnimation animType = NavigationAnimation.PushAnimation;
        if (!animate) {
            animType = NavigationAnimation.NoAnimation;
        } else {
            if (addView)
                animType = NavigationAnimation.PushAnimation;
            else
                animType = NavigationAnimation.PopAnimation;
        }
        if (animType == NavigationAnimation.NoAnimation) {
            setInAnimation(null);
            setOutAnimation(null);
        } else {
            if (animType == NavigationAnimation.PushAnimation) {
                if (popFront)
                    setInAnimation(pushInAnimation);
                else
                    setInAnimation(null);
                if (popBack)
                    setOutAnimation(pushOutAnimation);
                else
                    setOutAnimation(null);
            } else {
                if (popFront)
                    setInAnimation(popInAnimation);
                else
                    setInAnimation(null);
                if (popBack)
                    setOutAnimation(popOutAnimation);
                else
                    setOutAnimation(null);
            }
        }
    }

    /**
     * Pops with animation only when at least two pages exist, so the root page stays; returns
     * whether it popped.
     */
    public boolean popIfPossible() {
        boolean ret = false;
        int nviews = viewStack.size();
        if (nviews >= 1) {
            if (viewStack.size() > 1) {
                ret = true;
                popView(true);
            }
        }
        return ret;
    }


    /**
     * Switches to the previous child while the popped view is still attached, then removes it and
     * shows the new top. With animate false the pop listener runs at once with a null argument,
     * which it ignores.
     */
    public void popView(boolean animate) {
        setAnimations(animate, false, true, true);
        if (viewStack.size() > 0) {
            ViewContainter vc3 = viewStack.pop();
            vc3.onPause();
            poppedView = vc3;
            vc3.setParentContainer(null);
            showPrevious();
            this.removeView(vc3.getView());
            if (viewStack.size() > 0) {
                ViewContainter vc2 = viewStack.peek();
                vc2.show();
            }
            if (!animate) {
                popAnimationListener.onAnimationEnd(null);
            }
        }
        System.gc();
    }

    /**
     * The new page's view becomes the last child and showNext moves to it. With animate false the
     * push listener runs at once to resume vc and hide the page below.
     */
    public void pushView(ViewContainter vc, boolean animate) {
        this.getContext().getResources().getConfiguration();
        boolean show1, show2;
        show1 = show2 = true;

        setAnimations(animate, true, show1, show2);
        boolean add = vc != null;
        vc.setParentContainer(this);
        if (add) {
            if (viewStack.size() > 0) {
                ViewContainter vc1 = viewStack.peek();
                vc1.onPause();
            }
            viewStack.push(vc);
            this.addView(vc.getView());
        }
        showNext();
        if (add) {
            viewStack.peek().show();
            // Drops any popped page still waiting for its pop animation, so that listener hides
            // nothing.
            poppedView = null;
            if (!animate) {
                pushAnimationListener.onAnimationEnd(null);
            }
        }

        System.gc();
    }


    /**
     * Turns animations off, calls getView on every page and shows the last child, the top page.
     * Animations stay off until the next push or pop sets them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setAnimations(false, true, true, true);
        for (int i = 0; i < viewStack.size(); i++) {
            ViewContainter vc = viewStack.get(i);
            vc.getView();
        }

        setDisplayedChild(this.getChildCount() - 1);
    }

}

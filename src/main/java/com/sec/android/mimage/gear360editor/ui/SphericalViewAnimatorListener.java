/*
 * Animator callbacks for a SphericalView. When the animation starts the view is asked to redraw.
 * When it ends, the view's mFreeze flag is cleared and screen orientation is handed back to the
 * user's setting, which needs the view's context to be an Activity.
 */
package com.sec.android.mimage.gear360editor.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

class SphericalViewAnimatorListener implements Animator.AnimatorListener{
    final SphericalView sphericalView;
    SphericalViewAnimatorListener (SphericalView sphericalView) {
        this.sphericalView = sphericalView;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        Log.i("PE360_SphericalView", "child started..." + System.currentTimeMillis());
        sphericalView.requestRender();

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        sphericalView.mFreeze = false;
        ((Activity) sphericalView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}

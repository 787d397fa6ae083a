package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play's in-app review manager, which is not served here. The request needs the Play
 * Store app on the device; the launch needs a live activity. No review screen is drawn, and, as
 * with the real flow, success says nothing of whether a review was written.
 */
public class ReviewManager {
    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return new Task<>(new ReviewInfo(), null);
        } catch (PackageManager.NameNotFoundException e) {
            // The library fails this request with a ReviewException instead.
            return new Task<>(null, new IllegalStateException("The Play Store app is not installed on this device.", e));
        }
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return new Task<>(null, new IllegalStateException("The activity is finishing or destroyed."));
        }
        return new Task<>(null, null);
    }
}

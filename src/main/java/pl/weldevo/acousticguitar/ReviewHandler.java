/*
 * Requests a ReviewInfo from Play In-App Review and, if that succeeds, launches the review flow
 * over the given activity, then reports the outcome to the PHManager object. The steps are chained
 * because launchReviewFlow needs the ReviewInfo from the first task.
 */
package pl.weldevo.acousticguitar;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.unity3d.player.UnityPlayer;

public class ReviewHandler {
    private static final String TAG = "ReviewHandler";

    public static void showReview(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "ReviewInfo successfully obtained");
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);

                flow.addOnCompleteListener(flowTask -> {
                    if (flowTask.isSuccessful()) {
                        Log.d(TAG, "Review flow launched successfully");
                        // Success means the flow completed; the API does not tell whether a dialog
                        // was actually shown or a review was written.
                        UnityPlayer.UnitySendMessage("PHManager", "OnNativeReviewShown", "");
                    } else {
                        Log.e(TAG, "Failed to launch review flow", flowTask.getException());
                        UnityPlayer.UnitySendMessage("PHManager", "OnNativeReviewFailed", "");
                    }
                });
            } else {
                // This branch sends no message, so the Unity side hears nothing when the
                // ReviewInfo request fails.
                Log.e(TAG, "Failed to obtain ReviewInfo", task.getException());
            }
        });
    }
}

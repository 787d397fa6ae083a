/*
 * Checks ReviewHandler.showReview against the review stubs, which need the Play Store package for
 * the request and a live activity for the launch. They answer through tasks whose listeners run on
 * the main looper. Each case reads back the messages the UnityPlayer stub logged under the tag
 * Unity.
 */
package pl.weldevo.acousticguitar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReviewHandlerTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void installPlayStore() {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(playStore);
    }

    /**
     * The log keeps every message of the test, so a second call also returns the first call's
     * messages.
     */
    private List<String> unityMessagesAfterReview() {
        ReviewHandler.showReview(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void reviewFlowTellsUnityWhetherItWasShown() {
        installPlayStore();
        assertEquals(List.of("PHManager.OnNativeReviewShown(\"\")"), unityMessagesAfterReview());

        // A finishing activity makes the stub launch fail while the request still succeeds, so the
        // second call adds the failure message.
        activity.finish();
        assertEquals(List.of("PHManager.OnNativeReviewShown(\"\")", "PHManager.OnNativeReviewFailed(\"\")"),
                unityMessagesAfterReview());
    }

    @Test
    public void withoutPlayStoreUnityHearsNothing() {
        // Without the package the request itself fails, and the expected result is no message at
        // all, not OnNativeReviewFailed.
        assertEquals(List.of(), unityMessagesAfterReview());
    }
}

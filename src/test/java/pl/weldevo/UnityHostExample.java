/*
 * Runs the plugin's billing, review and vibration calls once on a Robolectric activity and prints
 * what each produced, to be read by eye. Before any plugin call, the activity is given the Play
 * Store package and made Unity's current activity. After each asynchronous call the main looper is
 * idled, so the answers the library stubs post there run before anything is printed.
 */
package pl.weldevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

import pl.weldevo.acousticguitar.GooglePlayBillingHandler;
import pl.weldevo.acousticguitar.ReviewHandler;
import pl.weldevo.hardrockguitar.DeviceVibration;

/**
 * Does Unity's part on a Robolectric device and calls the plugin as the game does. It asserts
 * nothing; start it with {@code mvn test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // Sends Robolectric's log to the console, so the messages the UnityPlayer stub logs under
        // the tag Unity appear among the printed lines.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        // The billing and review stubs look this package up; without it, billing setup fails and
        // so does the review request.
        shadowOf(activity.getPackageManager()).installPackage(playStore);
        UnityPlayer.currentActivity = activity;

        GooglePlayBillingHandler billing = GooglePlayBillingHandler.getInstance(activity);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Billing setup finished: " + billing.isBillingSetupFinished());
        System.out.println("Active products: " + Arrays.toString(billing.getCachedActiveSkus()));
        System.out.println("Historical products: " + Arrays.toString(billing.getCachedHistoricalSkus()));

        ReviewHandler.showReview(activity);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // As DeviceVibrationTest asserts, 30 should print the pattern [0, 80], raised to the 80 ms
        // minimum, and 200 should print [0, 200].
        for (int requested : new int[]{30, 200}) {
            DeviceVibration.vibrate(requested);
            System.out.println("Vibrate(" + requested + ") played " + Arrays.toString(vibrator.getPattern()) + " ms");
        }
    }
}

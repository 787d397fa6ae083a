/*
 * Checks DeviceVibration.vibrate on a Robolectric activity set as UnityPlayer.currentActivity,
 * reading the pattern recorded by the shadowed system vibrator. The cases are a short and a long
 * request, a device without a vibrator, where the decor view's haptic feedback is expected
 * instead, and no current activity, where nothing happens. setUp clears the plugin's static
 * vibrator each time, so each test uses its own device.
 */
package pl.weldevo.hardrockguitar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class DeviceVibrationTest {
    private Activity activity;
    private ShadowVibrator vibrator;

    @Before
    public void setUp() throws Exception {
        // The plugin caches the vibrator statically; each test has a new device.
        Field cached = DeviceVibration.class.getDeclaredField("vibrator");
        cached.setAccessible(true);
        // The field is static, so set takes null as its target.
        cached.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // This shadows the vibrator service of the same activity the plugin reaches through
        // UnityPlayer, so its recorded pattern is what the plugin played.
        vibrator = shadowOf(activity.getSystemService(Vibrator.class));
    }

    @Test
    public void shortRequestPlaysTheMinimumAndLongerOneKeepsItsLength() {
        DeviceVibration.vibrate(30);
        // The pattern is a 0 ms delay followed by the vibration length: the 30 ms request is
        // raised to 80 ms, while 200 ms, being above that, is kept.
        assertArrayEquals(new long[]{0, 80}, vibrator.getPattern());

        DeviceVibration.vibrate(200);
        assertArrayEquals(new long[]{0, 200}, vibrator.getPattern());
    }

    @Test
    public void withoutVibratorTheDecorViewGivesHapticFeedback() {
        vibrator.setHasVibrator(false);
        // A spy lets getWindow be replaced while every other call goes to the real activity;
        // doReturn is used because when(host.getWindow()) would call the real method first.
        Activity host = spy(activity);
        Window window = mock(Window.class);
        View decorView = mock(View.class);
        doReturn(window).when(host).getWindow();
        when(window.getDecorView()).thenReturn(decorView);
        // Set after the spy is made, since the plugin must see the spy, not the original activity.
        UnityPlayer.currentActivity = host;

        DeviceVibration.vibrate(200);

        verify(decorView).performHapticFeedback(
                HapticFeedbackConstants.CONFIRM, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        // The device reports no vibrator, so the haptic feedback replaces vibration rather than
        // being added to it.
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void withoutCurrentActivityNothingVibrates() {
        // The test expects vibrate to return without an exception and without vibrating.
        UnityPlayer.currentActivity = null;

        DeviceVibration.vibrate(200);

        assertFalse(vibrator.isVibrating());
    }
}

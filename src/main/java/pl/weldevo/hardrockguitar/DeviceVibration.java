/*
 * Vibrates the device at full amplitude for a duration requested from Unity, with a floor of 80
 * ms. vibrate moves onto the current activity's UI thread, takes a cached system Vibrator and
 * plays a one-shot waveform; devices without a vibrator get a view haptic instead. Platform calls
 * are wrapped, so runtime failures are swallowed or fall back to the plain millisecond vibrate
 * call.
 */
package pl.weldevo.hardrockguitar;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public final class DeviceVibration {
    private static final int MAX_AMPLITUDE = 255;

    /**
     * Shorter requests are raised to this floor: vibrate(30) runs for 80 ms, while vibrate(200)
     * stays at 200 ms.
     */
    private static final int MIN_DURATION_MS = 80;

    /**
     * Cached after the first lookup and fetched through the application context, so later calls
     * reuse it without holding the activity.
     */
    private static Vibrator vibrator;

    private DeviceVibration() {
    }

    private static Vibrator getVibrator(Context context) {
        if (vibrator != null) return vibrator;

        Context app = context.getApplicationContext();

        // From Android 12 the default vibrator comes from VibratorManager; on earlier versions, or
        // if that yields nothing, the older vibrator service below is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (vm != null) vibrator = vm.getDefaultVibrator();
        }

        if (vibrator == null) {
            vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        }
        return vibrator;
    }

    private static void performHapticFeedback(Activity activity) {
        try {
            if (activity.getWindow() == null) return;
            View view = activity.getWindow().getDecorView();
            if (view == null) return;

            // CONFIRM exists only from Android 11, so earlier versions use LONG_PRESS;
            // FLAG_IGNORE_VIEW_SETTING makes the haptic fire even when the view has haptic
            // feedback disabled.
            int constant = HapticFeedbackConstants.LONG_PRESS;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                constant = HapticFeedbackConstants.CONFIRM;
            }

            view.performHapticFeedback(constant, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        } catch (RuntimeException ignored) {
        }
    }


    public static void vibrate(int durationMs) {
        final int duration = Math.max(durationMs, MIN_DURATION_MS);

        final Activity activity = UnityPlayer.currentActivity;
        // With no current activity there is no UI thread to post to, so the call does nothing.
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Vibrator v = getVibrator(activity);
                if (v != null && v.hasVibrator()) {
                    vibrateOnce(v, duration);
                } else {
                    performHapticFeedback(activity);
                }
            }
        });
    }

    private static void vibrateLegacy(Vibrator v, int durationMs) {
        try {
            v.vibrate(durationMs);
        } catch (RuntimeException ignored) {
        }
    }

    private static void vibrateOnce(Vibrator v, int durationMs) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Timings {0, duration} with amplitudes {0, 255} give no delay, then one segment
                // at full strength; -1 means the waveform does not repeat.
                VibrationEffect effect = VibrationEffect.createWaveform(
                        new long[]{0, durationMs},
                        new int[]{0, MAX_AMPLITUDE},
                        -1
                );

                // API 33 and later take VibrationAttributes; versions from Android 8 up to that
                // take AudioAttributes that mark the vibration as game sonification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    v.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA));
                } else {
                    AudioAttributes attrs = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    v.vibrate(effect, attrs);
                }
            } else {
                vibrateLegacy(v, durationMs);
            }
        } catch (RuntimeException ignored) {
            // If building or playing the effect throws, the plain millisecond vibrate is tried as
            // a last resort.
            vibrateLegacy(v, durationMs);
        }
    }
}

/*
 * Runs the lock and biometric screens under Robolectric and reads the code each leaves in its
 * result intent: 0 on success, 1 when the device credential is not confirmed or the keyguard is
 * not secure, and -1 on a biometric error or back press. Keyguard security is set before a lock
 * screen starts. Every check waits for the activity to finish before reading its result.
 */
package galveNor.DgtLockScreenHolder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowKeyguardManager;

/** The lock and biometric screens, started by intent, answer through the "result" extra. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static <T extends Activity> T start(Class<T> cls) {
        // setup() drives create, start, resume and visible, so the screen has already acted on its
        // intent when this returns.
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    private static LockScreenMidgt lock(boolean secure) {
        ShadowKeyguardManager km = shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class));
        // This must run before start(): with false the screen starts no confirm activity and
        // answers 1 by itself.
        km.setIsKeyguardSecure(secure);
        km.setIsDeviceSecure(secure);
        return start(LockScreenMidgt.class);
    }

    private static int result(Activity a) throws InterruptedException {
        // Polls at most 300 rounds of a 10 ms sleep plus a main-looper idle, about three seconds,
        // before the finishing assertion fails.
        for (int i = 0; i < 300 && !a.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A missing extra gives 99, which no test expects, so it fails the caller's assertEquals.
        return shadowOf(a).getResultIntent().getIntExtra("result", 99);
    }

    @Test
    public void lockScreenConfirmsTheDeviceCredential() throws Exception {
        LockScreenMidgt a = lock(true);
        Intent confirm = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.getAction());
        assertFalse(a.isFinishing());
        // Hands the confirm activity's RESULT_OK back to the screen, as the system would after the
        // user confirms.
        shadowOf(a).receiveResult(confirm, Activity.RESULT_OK, null);
        assertEquals(0, result(a));
    }

    @Test
    public void lockScreenCancelledOrWithoutSecureKeyguardGivesOne() throws Exception {
        LockScreenMidgt b = lock(false);
        assertNull(shadowOf(b).getNextStartedActivity());
        assertEquals(1, result(b));
        LockScreenMidgt a = lock(true);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, result(a));
    }

    private static BiometricScreenMidgt prompt() {
        BiometricScreenMidgt a = start(BiometricScreenMidgt.class);
        // Idling runs whatever the screen posted, so the shadow's current prompt is set before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        return a;
    }

    @Test
    public void biometricScreenSucceedsAfterARejectedTry() throws Exception {
        BiometricScreenMidgt a = prompt();
        // A failed match followed by a success still ends in 0, so a rejected try does not decide
        // the result.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(0, result(a));
    }

    @Test
    public void biometricScreenErrorOrBackGivesMinusOne() throws Exception {
        BiometricScreenMidgt a = prompt();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        assertEquals(-1, result(a));
        BiometricScreenMidgt b = prompt();
        b.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(-1, result(b));
    }
}

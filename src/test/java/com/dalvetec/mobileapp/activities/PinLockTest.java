/*
 * Robolectric test that a PIN set through SyncPinActivity makes MainActivity ask for it again
 * after a spell in the background. The test signs in and clears the activity that sign-in starts.
 * It sets the PIN by typing it twice on the pad, then stops MainActivity, moves the simulated
 * clock two seconds and restarts it. It then checks that the unlock pad refuses a wrong PIN with a
 * warning toast and accepts the right one. After each test, tearDown resets the shared process
 * state through AppTestSupport.
 */
package com.dalvetec.mobileapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalvetec.mobileapp.AppTestSupport;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetProcessState();
    }

    /**
     * Clicks one pad button per character, looking each up by the resource name "pin_code_button_"
     * plus that character, so "1234" clicks four buttons in order.
     */
    private static void type(Activity pinPad, String pin) {
        for (char digit : pin.toCharArray()) {
            int id = pinPad.getResources().getIdentifier("pin_code_button_" + digit, "id", pinPad.getPackageName());
            pinPad.findViewById(id).performClick();
        }
    }

    @Test
    public void aPinLocksTheAppAfterABackgroundSpell() throws Exception {
        AppTestSupport.signIn("pin@example.invalid", "secret4");
        // Sign-in ends by starting an activity; the queue is cleared once it appears, so the
        // assertNull below sees only what MainActivity itself starts.
        AppTestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // With type 0 the pad takes the new PIN twice, as the two type calls show, and finishes
        // with RESULT_OK once both entries match.
        SyncPinActivity enable = Robolectric.buildActivity(SyncPinActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SyncPinActivity.class).putExtra("type", 0)).setup().get();
        type(enable, "1234");
        type(enable, "1234");
        assertTrue(enable.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(enable).getResultCode());
        assertTrue(((SyncApplication) RuntimeEnvironment.getApplication()).isPasscodeSet());

        // A MainActivity built straight after the PIN is set must not ask for it yet, so nothing
        // is queued after setup.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        main.pause().stop();
        // Two seconds of simulated time pass while the activity is stopped, and in this test that
        // is enough for the restart to demand the PIN.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        main.restart().start().resume();

        SyncPinActivity unlock = AppTestSupport.nextStarted(SyncPinActivity.class);
        // A wrong PIN keeps the pad open and shows the failure warning as the latest toast.
        type(unlock, "0000");
        assertFalse(unlock.isFinishing());
        assertEquals(unlock.getString(R.string.prompt_pin_failure_warn), ShadowToast.getTextOfLatestToast());
        type(unlock, "1234");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
    }
}

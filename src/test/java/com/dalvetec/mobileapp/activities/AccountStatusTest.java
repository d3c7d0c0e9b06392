/*
 * Signs in once, then for each account status sets it and opens the main screen afresh. It checks
 * that the main screen finishes itself and starts the screen for that status.
 */
package com.dalvetec.mobileapp.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dalvetec.mobileapp.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syncus.Engine;

@RunWith(RobolectricTestRunner.class)
public class AccountStatusTest {

    @After
    public void tearDown() throws Exception {
        // Resets the state Robolectric keeps per JVM, so the next test's sign-in starts clean.
        AppTestSupport.resetProcessState();
    }

    @Test
    public void anAccountOnHoldMigratingOrMigratedGoesToItsScreen() throws Exception {
        String email = "status@example.invalid";
        AppTestSupport.signIn(email, "secret3");
        // Sign-in hands on asynchronously, so the test waits until a started activity is pending.
        AppTestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Taking the MainActivity start off the queue means each check in the loop sees only the
        // status screen.
        AppTestSupport.nextStarted(MainActivity.class);

        // The two arrays run in parallel, so statuses[i] must lead to screens[i]. Both -4 and -6
        // lead to the suspended screen.
        int[] statuses = {-1, -4, -6, -7};
        Class<?>[] screens = {AccountHoldActivity.class, AccountSuspendedActivity.class,
                AccountSuspendedActivity.class, MigrateDCActivity.class};
        for (int i = 0; i < statuses.length; i++) {
            Engine.setUserStatus(email, statuses[i]);
            // A new MainActivity reads the status as it is created.
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(main.isFinishing());
            AppTestSupport.nextStarted(screens[i].asSubclass(Activity.class));
        }
    }
}

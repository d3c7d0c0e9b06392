/*
 * Robolectric tests of the sign-in flow. An unprovisioned start must hand over to the web sign-in
 * screen, and a completed sign-in must land on MainActivity showing the account. A deep link whose
 * uid was altered must be rejected without provisioning. Each test drives real activities through
 * Robolectric controllers and reads the intents they start from the application's shadow. tearDown
 * resets process-wide state after every test, because one test here provisions the app and another
 * requires it to stay unprovisioned.
 */
package com.dalvetec.mobileapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalvetec.mobileapp.AppTestSupport;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @After
    public void tearDown() throws Exception {
        // JUnit runs @After even when the test fails, so a sign-in from one test never carries
        // into the next.
        AppTestSupport.resetProcessState();
    }

    @Test
    public void unprovisionedStartShowsTheSignInScreen() throws Exception {
        // Checked before any activity exists, so a failure here points at leftover process state
        // rather than at MainActivity.
        assertEquals(0, NativeApi.isProvisioned().getInt("errcode"));
        // setup() takes the activity through create, start and resume; MainActivity is expected to
        // finish itself at once and start the sign-in screen in its place.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        WebAuthInitialActivity signIn = AppTestSupport.nextStarted(WebAuthInitialActivity.class);
        // Compared against the string resource rather than literal text, so the check holds in any
        // locale.
        assertEquals(signIn.getString(R.string.webauth_btn_get_started),
                ((TextView) signIn.findViewById(R.id.btnGetStarted)).getText().toString());
    }

    @Test
    public void signingInLandsOnMainWithTheAccount() throws Exception {
        AppTestSupport.signIn("new.user@example.invalid", "secret1");
        // peekNextStartedActivity does not consume the recorded start, so nextStarted below can
        // still take it.
        AppTestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(((SyncApplication) RuntimeEnvironment.getApplication()).isProvisioned());
        MainActivity main = AppTestSupport.nextStarted(MainActivity.class);
        // The account's display name sits in the navigation drawer's first header view.
        View header = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("new.user@example.invalid", ((TextView) header.findViewById(R.id.nav_displayname)).getText().toString());
    }

    @Test
    public void aTamperedDeepLinkIsRefused() throws Exception {
        ActivityController<WebAuthInitialActivity> signIn = Robolectric.buildActivity(WebAuthInitialActivity.class).setup();
        signIn.get().findViewById(R.id.btnGetStarted).performClick();
        // The click only posts work to the main looper, so the looper must idle before the browser
        // intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes that intent, so the peek at the end sees only activities
        // started after the deep link.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri link = AppTestSupport.browserSignIn(browser.getData(), "other@example.invalid", "secret2");
        // The regex matches the first "uid=" followed by digits and puts a 1 in front of them, so
        // uid=42 becomes uid=142 while the rest of the link stays the same.
        Uri tampered = Uri.parse(link.toString().replaceFirst("uid=(\\d+)", "uid=1$1"));

        // newIntent delivers the link to the already running sign-in activity, the way a browser
        // returning to the app would.
        signIn.newIntent(new Intent(Intent.ACTION_VIEW, tampered));
        shadowOf(Looper.getMainLooper()).idle();

        TextView error = signIn.get().findViewById(R.id.txtWebAuthUrl);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(signIn.get().getString(R.string.error_provision), error.getText().toString());
        // No activity may start and the app must stay unprovisioned; the only visible result is
        // the error text.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse(((SyncApplication) RuntimeEnvironment.getApplication()).isProvisioned());
    }
}

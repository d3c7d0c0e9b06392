package com.dalvetec.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dalvetec.mobileapp.activities.WebAuthInitialActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the system and the user do in the tests: the browser on the sign-in page, waiting for the
 * engine's messages on the main looper, and resetting the state that Robolectric keeps per JVM.
 */
public final class AppTestSupport {

    /** Lets the next test's Application send init for its own home directory. */
    public static void resetProcessState() throws Exception {
        Field isInit = NativeApiHelper.class.getDeclaredField("IS_INIT");
        isInit.setAccessible(true);
        isInit.setBoolean(null, false);
        Method reset = Class.forName("com.dalvetec.mobileapp.utils.Utils").getDeclaredMethod("resetWebAuthFlowForTest");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Plays the browser: opens the sign-in page, posts the form, and returns the redirect. */
    public static Uri browserSignIn(Uri page, String email, String password) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(page.toString()).openConnection();
        String form = read(get.getInputStream());
        Matcher req = Pattern.compile("name=\"req\"\\s+value=\"([^\"]*)\"").matcher(form);
        assertTrue(form, req.find());
        HttpURLConnection post = (HttpURLConnection) new URL(page.getScheme() + "://" + page.getAuthority() + page.getPath()).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        String body = "req=" + URLEncoder.encode(req.group(1), "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        return Uri.parse(post.getHeaderField("Location"));
    }

    /** Signs in through the sign-in screen, the page and the deep link; returns the sign-in screen. */
    public static ActivityController<WebAuthInitialActivity> signIn(String email, String password) throws Exception {
        ActivityController<WebAuthInitialActivity> signIn = Robolectric.buildActivity(WebAuthInitialActivity.class).setup();
        signIn.get().findViewById(R.id.btnGetStarted).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri deepLink = browserSignIn(browser.getData(), email, password);
        signIn.newIntent(new Intent(Intent.ACTION_VIEW, deepLink));
        return signIn;
    }

    /** The next activity the app started, of the given class. */
    public static <T extends Activity> T nextStarted(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}

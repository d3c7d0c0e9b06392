package com.dalvetec.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.FileProvider;
import androidx.work.impl.WorkManagerImpl;

import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.Singleton.ThumbnailManager.ThumbnailManager;
import com.dalvetec.mobileapp.activities.WebAuthInitialActivity;
import com.dalvetec.mobileapp.utils.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syncus.Engine;

/**
 * What the system and the user do in the tests: the browser on the sign-in page, waiting for the
 * engine's messages on the main looper, and resetting the state that Robolectric keeps per JVM.
 */
public final class AppTestSupport {

    /**
     * A new process for the next test: its Application sends init for its own home directory, and the
     * singletons that outlive a test under Robolectric (FileProvider's roots, WorkManager, the upload
     * manager, the thumbnail cache) start afresh.
     */
    public static void resetProcessState() throws Exception {
        set(NativeApiHelper.class, "IS_INIT", false);
        Method reset = Class.forName("com.dalvetec.mobileapp.utils.Utils").getDeclaredMethod("resetWebAuthFlowForTest");
        reset.setAccessible(true);
        reset.invoke(null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        set(WorkManagerImpl.class, "sDelegatedInstance", null);
        set(WorkManagerImpl.class, "sDefaultInstance", null);
        set(SyncUploadManager.class, "INSTANCE", null);
        ThumbnailManager.getInstance().clearCache();
    }

    /** As Android does, the app's process is named after its package (WorkManager runs work only there). */
    public static void nameProcess(Application app) {
        app.getApplicationInfo().processName = app.getPackageName();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * What the user does while the engine is slow to answer: the engine's calls wait on its state until
     * the steps are done, so a reply comes only after them (after a screen turn, say).
     */
    public static void whileTheEngineIsSlow(Runnable steps) {
        synchronized (ReflectionHelpers.<Object>getStaticField(Engine.class, "st")) {
            steps.run();
        }
    }

    /** The activity that replaces one the screen turn recreates (recreate() already called), once it is there. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T turned(T before) throws InterruptedException {
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(before), "controller");
        idleUntil(() -> screen.get() != before);
        return (T) screen.get();
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The texts of the views with this id in the rows of a list, laid out as the screen would (rows without one are skipped). */
    public static List<String> texts(Activity a, int listId, int textId) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = a.findViewById(listId);
        if (list == null) return texts;
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The row of a list whose view with this id shows the text. */
    public static View row(Activity a, int listId, int textId, String text) {
        List<String> shown = texts(a, listId, textId);
        RecyclerView list = a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + shown);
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
        // The user allows the storage access that the main screen asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FileUtils.storagePermission());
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

/*
 * Runs the app from its launcher entry inside Robolectric and prints what a user would see. An
 * optional sign-in comes first, and its started activities are cleared. The launcher activity is
 * then built, and each explicit activity it starts is built in turn until none is left or one has
 * no component. The last screen's visible, non-empty texts are printed in tree order.
 */
package com.dalvetec.mobileapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): Robolectric, the host, creates the manifest's Application, then
 * starts the activity that answers MAIN/LAUNCHER, follows the screens it hands on to, and prints
 * the screen that shows and the texts on it. With -Dsignin=email:password it first signs in through the
 * sign-in page, as a user would, so that the start shows the signed-in app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only present when the command passes -Dsignin. Otherwise the start shows the app without
        // an account.
        String signin = System.getProperty("signin");
        if (signin != null) {
            AppTestSupport.signIn(signin.split(":", 2)[0], signin.split(":", 2)[1]);
            // Waits until signing in has handed on to the next screen. Then the pending starts are
            // dropped so that the walk begins at the launcher.
            AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            shadowOf(app).clearNextStartedActivities();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity in the package that answers MAIN/LAUNCHER becomes the start screen.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity screen = null;
        while (launch != null) {
            // Each screen is built from the intent that started it, so the extras that screen
            // passed on are kept.
            screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            launch = shadowOf(app).getNextStartedActivity();
            // An intent with no component, such as a browser view, cannot be built here, so the
            // walk stops and the screen before it is printed.
            if (launch != null && launch.getComponent() == null) {
                break;
            }
        }
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Stopping at a view that is not VISIBLE also skips its whole subtree, so hidden children
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Robolectric tests that drive the main screen as a user would and read the outcome back from
 * dialogs, toasts, started intents, preference summaries and the engine's own state. Every test
 * first calls signIn, which takes a Runnable that runs after sign-in has queued the next activity
 * but before MainActivity is taken from that queue. Engine changes made there, such as
 * verification or stored files, are therefore in place when the screen first loads. The drawer,
 * settings and tap helpers each idle the looper after acting, so assertions see settled UI. The
 * main field is replaced by each test, and tearDown resets shared process state between tests.
 */
package com.dalvetec.mobileapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.mobileapp.AppTestSupport;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.AccountDeletionActivity;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.activities.SyncPinActivity;
import com.dalvetec.mobileapp.activities.WebAuthInitialActivity;
import com.dalvetec.mobileapp.models.UserConf;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import syncus.Engine;

/** Settings, its rows and the account prompts of the main screen, from the drawer and the rows the user taps. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Used both to sign in and as the key into the engine's accounts map in verifyMails, and
     * expected verbatim as the username row's summary.
     */
    private static final String EMAIL = "settings@example.invalid";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones included, so process-wide state that one test leaves
        // does not carry into the next.
        AppTestSupport.resetProcessState();
    }

    /** Signs in (a new account: unverified, never asked to rate) and lets the test set the account up before the main screen starts. */
    private void signIn(Runnable before) throws Exception {
        AppTestSupport.signIn(EMAIL, "secret8");
        // Sign-in has to queue an activity start before before.run() goes, and before.run() has to
        // go before nextStarted, so engine changes land before MainActivity reads the account.
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        before.run();
        main = AppTestSupport.nextStarted(MainActivity.class);
        // An always-true condition, used here and in the helpers below to let work already queued
        // on the main looper run before the test goes on.
        AppTestSupport.idleUntil(() -> true);
    }

    /**
     * Backdates the package's first install time in the shadow package manager;
     * installedDaysAgo(8) sets it to now minus 8 × 86,400,000 = 691,200,000 ms, and 0 means
     * installed just now.
     */
    private void installedDaysAgo(int days) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    private Fragment drawer(int item) throws Exception {
        // Goes through the activity's own navigation listener, as a tap on the drawer item would.
        // The caller gets whatever fragment then fills content_frame, so settings() throws
        // ClassCastException if another screen is shown.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        AppTestSupport.idleUntil(() -> true);
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private SettingsFragment settings() throws Exception {
        return (SettingsFragment) drawer(R.id.nav_settings);
    }

    private static void tap(SettingsFragment settings, String key) throws Exception {
        // findPreference returns null for an unknown key, so a misspelled key fails here with a
        // NullPointerException.
        settings.findPreference(key).performClick();
        AppTestSupport.idleUntil(() -> true);
    }

    private static AlertDialog dialog() {
        // Latest dialog shown anywhere in the process, not only by main; the cast fails if that
        // dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(Activity pinPad, String pin) {
        for (char digit : pin.toCharArray()) {
            // Button ids are found by name, so digit '1' clicks pin_code_button_1; the pad must
            // define one such id per digit typed.
            pinPad.findViewById(pinPad.getResources().getIdentifier("pin_code_button_" + digit, "id", pinPad.getPackageName())).performClick();
        }
    }

    @Test
    public void settingsShowTheAccountAndClearTheCache() throws Exception {
        // A one-element array lets the lambda store the id that putFile returns, since captured
        // locals must be effectively final.
        long[] id = new long[1];
        signIn(() -> id[0] = Engine.putFile("Files/a.txt", "alpha".getBytes(StandardCharsets.UTF_8)));
        SettingsFragment settings = settings();
        assertEquals(EMAIL, settings.findPreference(SettingsFragment.PREF_USERNAME).getSummary().toString());
        UserConf conf = UserConf.getLatestInstance();
        // Five is the byte length of "alpha" in UTF-8.
        assertEquals(5, conf.getDiskUsageBytes());
        // Five bytes against the account's limit shows as 0% in the disk usage summary.
        assertEquals(main.getString(R.string.pref_app_account_diskusage_summary, "0%", conf.getDiskLimitBytesHuman(main)),
                settings.findPreference(SettingsFragment.PREF_DISKUSAGE).getSummary().toString());
        assertEquals("3.8.55", settings.findPreference(SettingsFragment.PREF_APPVERSION).getSummary().toString());

        // A download the app cached earlier.
        File cached = new File(NativeApi.getCachedPath(id[0]).getString("cachedpath"));
        // Puts content at the path the app reports as that file's cache, so the clear has a real
        // file to remove.
        Files.write(cached.toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        tap(settings, SettingsFragment.PREF_CLEARCACHE);
        // Waits for the confirmation toast before checking the file, so the check does not run
        // ahead of the clear.
        AppTestSupport.idleUntil(() -> "Cache has been cleared...".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
    }

    /**
     * Marks a file offline from the file list, finds it in the offline list opened from settings,
     * then clears all offline files through the confirm dialog.
     */
    @Test
    public void theOfflineListShowsAnOfflineFileAndClearOfflineEmptiesIt() throws Exception {
        signIn(() -> {
            Engine.setVerified(EMAIL, true);
            Engine.putFile("Files/b.txt", "bravo".getBytes(StandardCharsets.UTF_8));
        });
        // Save to local from the row's action sheet in the file list.
        RecyclerView files = main.findViewById(R.id.pathlist);
        // The list is not attached to a real window, so it is measured and laid out by hand on
        // each try until a row has been bound.
        AppTestSupport.idleUntil(() -> { files.measure(0, 0); files.layout(0, 0, 480, 1600); return files.getChildCount() > 0; });
        files.getChildAt(0).findViewById(R.id.fileaction).performClick();
        // The row's action sheet is the fragment tagged "path_action"; its buttons exist only once
        // it has been added.
        AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("path_action") != null);
        // The device is on Wi-Fi and has room.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // registerStats takes block count, free and available blocks; 1 << 20 gives 1,048,576 of
        // each, so the save finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        main.getSupportFragmentManager().findFragmentByTag("path_action").getView().findViewById(R.id.bottomsheetActionSaveToLocal).performClick();
        // Done once the engine reports exactly one offline file.
        AppTestSupport.idleUntil(() -> offlines() == 1);

        tap(settings(), SettingsFragment.PREF_OFFLINE_SHOW);
        RecyclerView list = main.findViewById(R.id.pathlist);
        list.measure(0, 0);
        // Laid out by hand again, since the newly shown offline list has not bound any rows yet.
        list.layout(0, 0, 480, 1600);
        assertEquals("b.txt", ((TextView) list.getChildAt(0).findViewById(R.id.filename)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.offline_empty).getVisibility());

        SettingsFragment settings = settings();
        Preference size = settings.findPreference(SettingsFragment.PREF_CLEAROFFLINE);
        // Five is the byte length of "bravo".
        assertEquals("5 Bytes", size.getSummary().toString());
        tap(settings, SettingsFragment.PREF_CLEAROFFLINE);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // String.valueOf turns a null summary into "null" instead of throwing, so the wait keeps
        // polling.
        AppTestSupport.idleUntil(() -> "0 Bytes".equals(String.valueOf(size.getSummary())));
        assertEquals(0, offlines());
    }

    private static int offlines() {
        try {
            // Checked exceptions are rethrown unchecked so this can be called inside idleUntil
            // lambdas.
            return NativeApi.getOfflineFiles().getJSONArray("offlinefiles").length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns the lock on, then off, through the PIN pad, checking the app flag, the switch and
     * FLAG_SECURE after each step.
     */
    @Test
    public void thePasscodeSwitchSetsAndRemovesThePin() throws Exception {
        signIn(() -> Engine.setVerified(EMAIL, true));
        SettingsFragment settings = settings();
        SwitchPreference passcode = settings.findPreference(SettingsFragment.PREF_PASSCODELOCK_CONFIGURE);
        // Each step pairs the expected "type" extra with the digits typed: type 0 turns the lock
        // on and takes 1234 typed twice, and type 1 turns it off and takes 1234 once.
        for (String[] step : new String[][] {{"0", "12341234"}, {"1", "1234"}}) {
            tap(settings, SettingsFragment.PREF_PASSCODELOCK_CONFIGURE);
            Intent pin = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Integer.parseInt(step[0]), pin.getIntExtra("type", -1));
            // Robolectric only records the start request, so the pad is built from that intent,
            // and its result is passed back to main by hand below.
            SyncPinActivity pad = Robolectric.buildActivity(SyncPinActivity.class, pin).setup().get();
            type(pad, step[1]);
            assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
            shadowOf(main).receiveResult(pin, Activity.RESULT_OK, null);
            AppTestSupport.idleUntil(() -> true);
            // Only the "0" step sets a PIN, so everything is expected on after it and off after
            // the "1" step.
            boolean on = step[0].equals("0");
            assertEquals(on, ((SyncApplication) app).isPasscodeSet());
            assertEquals(on, passcode.isChecked());
            // with a PIN, the screen is kept out of screenshots and the recents view
            assertEquals(on, (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        }
    }

    @Test
    public void theNoBypassSwitchChangesOnlyWhenThePinIsConfirmed() throws Exception {
        signIn(() -> Engine.setVerified(EMAIL, true));
        SettingsFragment settings = settings();
        SwitchPreference noBypass = settings.findPreference(SettingsFragment.PREF_PASSCODELOCK_NOBYPASS);
        // on with the PIN confirmed; still on when the user backs out of the PIN screen to turn it off
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            tap(settings, SettingsFragment.PREF_PASSCODELOCK_NOBYPASS);
            // The chosen result goes straight back for the PIN request without building the pad,
            // so only the result code decides the outcome.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, result, null);
            AppTestSupport.idleUntil(() -> true);
            assertTrue(noBypass.isChecked());
        }
    }

    /**
     * Confirming without ticking the box only shows a toast and leaves the account signed in; with
     * the box ticked, the app starts the sign-in screen and is no longer provisioned.
     */
    @Test
    public void logOutNeedsTheConfirmBoxTicked() throws Exception {
        signIn(() -> Engine.setVerified(EMAIL, true));
        SettingsFragment settings = settings();
        tap(settings, SettingsFragment.PREF_LOGOUT);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> true);
        assertEquals(main.getString(R.string.error_confirmation_required), ShadowToast.getTextOfLatestToast());
        assertTrue(((SyncApplication) app).isProvisioned());

        tap(settings, SettingsFragment.PREF_LOGOUT);
        ((CheckBox) dialog().findViewById(R.id.logout_confirm)).setChecked(true);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logging out ends in an activity start, so the test waits for that rather than for a
        // toast.
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(WebAuthInitialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(((SyncApplication) app).isProvisioned());
    }

    @Test
    public void backFromAScreenSettingsOpenedReturnsToSettingsThenToTheFiles() throws Exception {
        signIn(() -> Engine.setVerified(EMAIL, true));
        // The upload manager opened from a settings row replaces settings in content_frame.
        tap(settings(), SettingsFragment.PREF_UPLOAD_SHOW);
        assertTrue(content() instanceof UploadManagerFragment);
        main.onBackPressed();
        AppTestSupport.idleUntil(() -> content() instanceof SettingsFragment);
        // A second back leaves settings for the file list instead of closing the app, and the
        // drawer's checked item moves back to Files.
        main.onBackPressed();
        AppTestSupport.idleUntil(() -> content() instanceof FilesFragment);
        assertEquals(R.id.nav_files, ((NavigationView) main.findViewById(R.id.nav_view)).getCheckedItem().getItemId());
        assertFalse(main.isFinishing());
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The rewards screen shows the account's referral code, and the invite button sends a message
     * built from it.
     */
    @Test
    public void theDrawerOpensRewardsWithTheReferralCode() throws Exception {
        signIn(() -> Engine.setVerified(EMAIL, true));
        drawer(R.id.nav_rewards);
        String code = ((TextView) main.findViewById(R.id.rewards_referral_code)).getText().toString();
        assertFalse(code.isEmpty());
        assertEquals(UserConf.getLatestInstance().getReferralCode(), code);
        main.findViewById(R.id.rewards_send_invite).performClick();
        // The started intent carries the share intent inside EXTRA_INTENT, as a chooser does.
        Intent invite = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.mktg_referral_msg, code), invite.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theDrawersSharesScreenOpensTheSharesPage() throws Exception {
        signIn(() -> Engine.setVerified(EMAIL, true));
        drawer(R.id.nav_shares);
        main.findViewById(R.id.manage_share).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page opened is the url_cp_shares string, opened with ACTION_VIEW.
        assertEquals(main.getString(R.string.url_cp_shares), page.getDataString());
    }

    @Test
    public void anUnverifiedAccountIsAskedToVerifyAndResendReachesTheService() throws Exception {
        // Installed just now, so the rating prompt stays away and the latest dialog is the verify
        // prompt for the new, unverified account.
        installedDaysAgo(0);
        signIn(() -> { });
        AlertDialog verify = dialog();
        assertTrue(verify.isShowing());
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> main.getString(R.string.dialog_email_verify_feedback).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(verify.isShowing());
        // The engine counts each verification mail it sends, and one tap must produce exactly one.
        assertEquals(1, verifyMails());

        // Once verified, the main screen no longer asks.
        Engine.setVerified(EMAIL, true);
        // A fresh MainActivity built after verification finds no "dlgemailverify" fragment to
        // show.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idleUntil(() -> true);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("dlgemailverify"));
    }

    @Test
    public void aResendThatEndsAfterTheScreenTurnedStillReachesTheService() throws Exception {
        installedDaysAgo(0);
        signIn(() -> { });
        // The tap and the recreate happen in the same block, so the activity is rebuilt while the
        // resend may still be in flight; the toast and a single mail must still follow.
        AppTestSupport.whileTheEngineIsSlow(() -> {
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            main.recreate();
        });
        AppTestSupport.idleUntil(() -> main.getString(R.string.dialog_email_verify_feedback).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, verifyMails());
    }

    /** How many verification mails the service has sent the account. */
    private int verifyMails() throws Exception {
        // The engine keeps its state as JSON in syncus/state.json under the app's "default"
        // directory; getJSONObject throws if the account or field is absent.
        JSONObject state = new JSONObject(new String(Files.readAllBytes(
                new File(app.getDir("default", 0), "syncus/state.json").toPath()), StandardCharsets.UTF_8));
        return state.getJSONObject("accounts").getJSONObject(EMAIL).getInt("verifymails");
    }

    /**
     * The deletion form checks its fields in order and reports the first missing one; with all
     * fields filled, the engine's refusal is shown and the account stays signed in.
     */
    @Test
    public void theAccountDeletionFormStartsWithNoReasonAndARefusedDeleteKeepsTheAccount() throws Exception {
        signIn(() -> Engine.setVerified(EMAIL, true));
        // Opened as the password check opens it.
        AccountDeletionActivity form = Robolectric.buildActivity(AccountDeletionActivity.class).setup().get();
        AppTestSupport.idleUntil(() -> true);
        // With no subject chosen, the missing-reason message comes first.
        form.findViewById(R.id.account_delete_start).performClick();
        assertEquals(form.getString(R.string.accountdelete_missing_reason), message());

        PreferenceFragmentCompat fields = (PreferenceFragmentCompat) form.getSupportFragmentManager().findFragmentById(R.id.account_delete_content);
        ((ListPreference) fields.findPreference("z_subject")).setValue("I no longer need the storage");
        form.findViewById(R.id.account_delete_start).performClick();
        // This subject still asks for a specific reason; only "Other" with a description gets past
        // the checks below.
        assertEquals(form.getString(R.string.accountdelete_missing_specific_reason), message());

        // The engine does not delete free accounts: the form says so and the account stays signed in.
        ((ListPreference) fields.findPreference("z_subject")).setValue("Other");
        ((EditTextPreference) fields.findPreference("z_description")).setText("Moving on");
        form.findViewById(R.id.account_delete_start).performClick();
        // The positive button confirms the deletion the form asks about.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> true);
        assertEquals(form.getString(R.string.accountdelete_failed), message());
        assertTrue(((SyncApplication) app).isProvisioned());
    }

    private static String message() {
        // Reads the standard message view of whichever dialog was shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * A first launch one day after install shows no prompt, and a launch eight days after install
     * does; "Later" is stored as 2 and then holds back the next launch.
     */
    @Test
    public void theRatingPromptComesAfterAWeekAndTheAnswerIsStored() throws Exception {
        installedDaysAgo(1);
        signIn(() -> Engine.setVerified(EMAIL, true));
        assertNull(ShadowDialog.getLatestDialog());

        installedDaysAgo(8);
        // Replaces main with a fresh activity, so the prompt check runs again with the new install
        // time.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog rate = dialog();
        assertTrue(rate.isShowing());
        // "Later"
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idleUntil(() -> UserConf.getLatestInstance().getMobileAppRated() == 2);

        // Asked again only after 90 more days.
        Robolectric.buildActivity(MainActivity.class).setup();
        // ratingStatus is a static field that the later launch sets from the stored answer.
        assertEquals("2", MainActivity.ratingStatus);
        // The latest dialog is still the first prompt, so the later launch showed no new one.
        assertSame(rate, dialog());
    }
}

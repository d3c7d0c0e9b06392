/*
 * Drives the link actions end to end under Robolectric. Each test signs a user in and puts a file
 * into the engine with Engine.putFile. It makes a link through LinkActions, then opens
 * LinkManageActivity and checks both its preference screen and what a direct linkget call to the
 * engine reports. The main looper only runs when it is idled by hand, so taps, toasts, clipboard
 * writes and autosaves take effect only after an idle or an AppTestSupport.idleUntil. Each test
 * signs in with its own email, and tearDown resets the process state after every test.
 */
package com.dalvetec.mobileapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetec.mobileapp.AppTestSupport;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.activities.LinkManageActivity;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.models.LinkListItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.widgets.DatePickerPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import syncus.Engine;

@RunWith(RobolectricTestRunner.class)
public class LinkActionsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by signIn. The LinkActions calls need it as their activity, so signIn must run before
     * linkedFile, manage or any click helper.
     */
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetProcessState();
    }

    private void signIn(String email) throws Exception {
        AppTestSupport.signIn(email, "secret5");
        // Sign-in ends by starting MainActivity, so this waits until a started activity is queued
        // before taking it.
        AppTestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        main = AppTestSupport.nextStarted(MainActivity.class);
    }

    /** A file another device uploaded, with a link made the way the action sheet makes it. */
    private WebPath linkedFile(String path) throws Exception {
        WebPath file = new WebPath(NativeApi.getPathInfo(Engine.putFile(path, "data".getBytes(StandardCharsets.UTF_8))));
        LinkActions.clickActMakeLink(main, file, true);
        // The success toast names the file, so the helper waits for this exact text rather than
        // any toast. Callers can then query the link through engineLink right away.
        String done = app.getString(R.string.feedback_link_create_success, file.getName());
        AppTestSupport.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        return file;
    }

    private ActivityController<LinkManageActivity> manage(WebPath file) throws Exception {
        // This only queues the intent for the manage screen. The next statement builds the
        // activity from that intent, and setup() takes it through create, start and resume.
        LinkActions.clickActManageLink(main, file);
        ActivityController<LinkManageActivity> c = Robolectric.buildActivity(LinkManageActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // This returns in both outcomes, a loaded fragment or a finishing activity, so each caller
        // checks which one happened; the delete test relies on the finishing case.
        AppTestSupport.idleUntil(() -> fragment(c) != null || c.get().isFinishing());
        return c;
    }

    private static PreferenceFragment fragment(ActivityController<LinkManageActivity> c) {
        // Null when the activity finished without adding its content fragment.
        return (PreferenceFragment) c.get().getFragmentManager().findFragmentById(R.id.link_manage_content);
    }

    /** The user's tap on a row of the preference list. */
    private static void tap(PreferenceFragment f, String key) {
        ListView list = f.getView().findViewById(android.R.id.list);
        // The row is matched by object identity against the Preference, because a
        // PreferenceFragment handles clicks through its list rows. If no row matches the key,
        // nothing is clicked and no error is raised.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == f.findPreference(key)) list.performItemClick(null, i, 0);
        }
        // Runs the click handlers and anything they post to the main looper before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the engine holds for the item's link (linkget's cmdout), or null when linkget fails. */
    private static JSONObject engineLink(WebPath file) throws Exception {
        // A lambda cannot assign a local variable, so this one-element array carries the last
        // streamed message that contains "end" out of the callback.
        String[] end = {null};
        String reply = Engine.callNative(new JSONObject().put("action", "upstreamAPI").put("cmdname", "linkget")
                .put("cmdin", new JSONObject().put("sync_id", file.getSyncId())).toString(), msg -> {
                    if (msg.contains("\"end\"")) end[0] = msg;
                    return 0;
                });
        // Errcode 0 means linkget found the link, and its cmdout is read from the captured end
        // message. Any other errcode gives null, which the delete and limit tests use to prove
        // that no link exists.
        return new JSONObject(reply).getInt("errcode") == 0 ? new JSONObject(end[0]).getJSONObject("cmdout") : null;
    }

    private static LinkListItem link(long expiry, int limit, int count) throws Exception {
        // Only exp_servtime, download_limit and download_count vary between calls; the other
        // fields are the same in every item.
        return new LinkListItem(new JSONObject().put("___label", "l").put("link_cachekey", "k").put("___enc_name", "n")
                .put("type", "file").put("sync_id", 1).put("pid", 0).put("usertime", 0)
                .put("exp_servtime", expiry).put("download_limit", limit).put("download_count", count));
    }

    @Test
    public void aLinkIsDisabledPastItsExpiryOrDownloadLimitOnly() throws Exception {
        long now = System.currentTimeMillis();
        // An expiry of 0 and a limit of 0 both mean "none", so three downloads alone never disable
        // this link.
        assertFalse(LinkActions.isDisabled(link(0, 0, 3)));
        assertFalse(LinkActions.isDisabled(link(now + 86400000L, 10, 3)));
        // Expiry is compared in milliseconds with the current time. 86400000 ms is one day, so
        // this link expired yesterday and is disabled even though it has no download limit.
        assertTrue(LinkActions.isDisabled(link(now - 86400000L, 0, 0)));
        // Three downloads against a limit of 3: reaching the limit is enough to disable the link,
        // with no expiry set.
        assertTrue(LinkActions.isDisabled(link(0, 3, 3)));
    }

    @Test
    public void aNewLinkIsCopiedAndSharedFromItsManageScreen() throws Exception {
        signIn("links@example.invalid");
        WebPath file = linkedFile("Files/docs/report.pdf");
        JSONObject link = engineLink(file);
        assertEquals("report.pdf", link.getString("___label"));
        assertEquals("file", link.getString("type"));

        PreferenceFragment f = fragment(manage(file));
        assertEquals("report.pdf", f.findPreference("pref_link_label").getSummary().toString());
        // Both copy and share must produce exactly this URL: the publink base URL, the link's
        // cachekey, and its ___enc_key as the key parameter.
        String url = UserConf.getLatestInstance().getPublinkUrl() + "/" + link.getString("cachekey") + "?key=" + link.getString("___enc_key");
        tap(f, "pref_link_details_copy_url");
        // The clipboard is written only once the click work runs, so this polls until a primary
        // clip exists.
        AppTestSupport.idleUntil(() -> ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        assertEquals(url, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.feedback_copied_to_clipboard, url), ShadowToast.getTextOfLatestToast());

        tap(f, "pref_link_details_share");
        AppTestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Sharing goes through a chooser; the actual send intent is inside it as EXTRA_INTENT and
        // carries the URL as EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void labelAndPasswordAutosaveAndComeBackFromTheEngine() throws Exception {
        signIn("edit@example.invalid");
        WebPath file = linkedFile("Files/notes.txt");
        ActivityController<LinkManageActivity> c = manage(file);
        PreferenceFragment f = fragment(c);
        ((EditTextPreference) f.findPreference("pref_link_label")).setText("Quarterly");
        ((EditTextPreference) f.findPreference("pref_password")).setText("s3cret");
        TextView status = c.get().findViewById(R.id.autosave_status);
        // Right after the edits and before any delay passes, the status still shows the auto-save
        // label.
        assertEquals(app.getString(R.string.button_link_auto_save), status.getText().toString());

        // Advancing the looper clock three seconds lets delayed save work run; idle() alone does
        // not run tasks posted for later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestSupport.idleUntil(() -> app.getString(R.string.pref_link_settings_saved).equals(status.getText().toString()));
        // The engine is polled until both values arrive. The checked exceptions from engineLink
        // are rethrown unchecked because the condition lambda cannot throw them.
        AppTestSupport.idleUntil(() -> {
            try {
                JSONObject link = engineLink(file);
                return link.getString("___label").equals("Quarterly") && link.getString("___password").equals("s3cret");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // The first screen is destroyed before reopening, so the summaries checked below come from
        // a fresh load of the link.
        c.pause().stop().destroy();
        f = fragment(manage(file));
        assertEquals("Quarterly", f.findPreference("pref_link_label").getSummary().toString());
        assertEquals("s3cret", f.findPreference("pref_password").getSummary().toString());
    }

    @Test
    public void aDeletedLinkRunsTheRunnableAndCanNoLongerBeOpened() throws Exception {
        signIn("delete@example.invalid");
        WebPath file = linkedFile("Files/old.txt");
        boolean[] ran = {false};
        LinkActions.clickActDeleteLink(main, file, () -> ran[0] = true);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> ran[0]);
        assertEquals(app.getString(R.string.feedback_link_delete_success), ShadowToast.getTextOfLatestToast());
        assertNull(engineLink(file));

        ActivityController<LinkManageActivity> c = manage(file);
        // For a link that no longer exists, the manage screen finishes without adding its
        // fragment.
        assertTrue(c.get().isFinishing());
        assertNull(fragment(c));
    }

    @Test
    public void saveWithoutChangesIsRefusedAndTheFreePlanLinkLimitShowsItsDialog() throws Exception {
        signIn("limit@example.invalid");
        WebPath file = linkedFile("Files/a0.txt");
        ActivityController<LinkManageActivity> c = manage(file);
        // Saving with nothing edited is refused with a toast only.
        c.get().findViewById(R.id.link_save_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.pref_link_settings_no_chnage), ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();

        // With a0 made above, i = 1 to 4 brings the count to five links. The sixth file is then
        // refused on this plan.
        for (int i = 1; i < 5; i++) linkedFile("Files/a" + i + ".txt");
        // The file is put directly rather than through linkedFile, because linkedFile would wait
        // for a success toast that never comes.
        WebPath sixth = new WebPath(NativeApi.getPathInfo(Engine.putFile("Files/a5.txt", new byte[1])));
        LinkActions.clickActMakeLink(main, sixth, true);
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog limit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_link_limit_msg), ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
        // The refused request left no link in the engine.
        assertNull(engineLink(sixth));
        limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent learnMore = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The dialog's positive button opens the account page URL.
        assertEquals(app.getString(R.string.url_cp_account), learnMore.getDataString());
    }

    @Test
    public void proOptionsShowOnlyOnAPaidPlanAndTheExpiryDateIsSaved() throws Exception {
        signIn("plan@example.invalid");
        WebPath file = linkedFile("Files/photo.jpg");
        ActivityController<LinkManageActivity> c = manage(file);
        // Before the plan change, the password option shows but the expiry and preview-only
        // options do not.
        assertNotNull(fragment(c).findPreference("pref_password"));
        assertNull(fragment(c).findPreference("pref_link_expiry_date"));
        assertNull(fragment(c).findPreference("pref_previewonly"));
        c.pause().stop().destroy();

        Engine.setPlan("plan@example.invalid", 2);
        // The screen is opened again after setPlan so that it is built for the new plan.
        PreferenceFragment f = fragment(manage(file));
        assertNotNull(f.findPreference("pref_link_download_limit"));
        assertNotNull(f.findPreference("pref_notifications"));
        assertTrue(f.findPreference("pref_previewonly").isEnabled());
        assertNull(f.findPreference("pref_upload"));
        DatePickerPreference expiry = (DatePickerPreference) f.findPreference("pref_link_expiry_date");
        assertEquals(app.getString(R.string.pref_link_expiry_date_null), expiry.getSummary().toString());

        // The expiry row opens a platform android.app.AlertDialog, unlike the androidx one used
        // for deletion. Its OK button accepts the date the picker starts on.
        tap(f, "pref_link_expiry_date");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The summary switches from the no-date text to the picked date.
        assertEquals(expiry.getDateString(), expiry.getSummary().toString());
        // The three-second advance lets the delayed save run. The engine must then report exactly
        // the picked time in milliseconds as exp_servtime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        long picked = expiry.getDate().getTimeInMillis();
        AppTestSupport.idleUntil(() -> {
            try {
                return engineLink(file).getLong("exp_servtime") == picked;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}

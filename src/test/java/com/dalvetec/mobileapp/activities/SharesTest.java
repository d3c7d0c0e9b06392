/*
 * Robolectric tests for shared folders between two accounts signed in, one after the other, in the
 * same process. signInAs switches accounts by unprovisioning and finishing the current
 * MainActivity, then signs in and seeds that account's cloud. The owner creates a share through
 * ShareCreateActivity and manages it through ShareManageActivity. The invitee opens an invitation
 * row and accepts or declines it in ShareInvitationActivity. Results are checked both on screen,
 * through laid-out RecyclerView and preference rows, and in the engine's state.json (shares with
 * their people and perms, accounts with their userid) and its per-user cloud folders.
 */
package com.dalvetec.mobileapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.mobileapp.AppTestSupport;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import syncus.Engine;

/** Shared folders: one account shares, another accepts, declines or leaves, and the owner manages the share. */
@RunWith(RobolectricTestRunner.class)
public class SharesTest {
    /**
     * In a share's people array, index 1 is the first invitee in these tests.
     */
    private static final String OWNER = "owner@example.invalid", FRIEND = "friend@example.invalid";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetProcessState();
    }

    /** Signs the app in as the account (the first time creates it), with these files in its cloud. */
    private void signInAs(String email, String... files) throws Exception {
        // main is null only on the first call of a test; later calls sign the previous account out
        // and close its screen first.
        if (main != null) {
            NativeApi.unprovision();
            main.finish();
        }
        // A minute passes: the file list asks for invitations at most once a minute.
        ((SyncApplication) app).resetCallShareList();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        AppTestSupport.signIn(email, "secret1");
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Each seeded file holds "alpha" and sits in its own top folder, so every file gives
        // exactly one row at the root.
        for (String f : files) Engine.putFile(f, "alpha".getBytes(StandardCharsets.UTF_8));
        main = AppTestSupport.nextStarted(MainActivity.class);
        // The list is ready when its row count equals the number of seeded files, e.g. two rows
        // for docs and pics.
        AppTestSupport.idleUntil(() -> rows(main, R.id.pathlist).size() == files.length);
    }

    /** The views of a list's rows, laid out. */
    private static List<View> children(RecyclerView list) {
        List<View> all = new ArrayList<>();
        // A list not yet inflated gives no rows rather than an exception, so polls that call this
        // keep waiting.
        if (list == null) return all;
        // Measuring and laying out in a fixed 480 by 4000 box makes the RecyclerView attach views
        // for its rows without a real window. Only rows that fit in that height come back.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) all.add(list.getChildAt(i));
        return all;
    }

    /** The names in a file or folder list. */
    private static List<String> rows(AppCompatActivity a, int listId) {
        List<String> names = new ArrayList<>();
        for (View row : children(a.findViewById(listId))) {
            TextView name = row.findViewById(R.id.filename);
            // Rows with no filename view, such as an invitation row, are left out.
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private static View row(AppCompatActivity a, int listId, String name) {
        for (View row : children(a.findViewById(listId))) {
            TextView t = row.findViewById(R.id.filename);
            if (t != null && name.equals(t.getText().toString())) return row;
        }
        // The error lists the names that were there, to show why the lookup failed.
        throw new AssertionError(name + " not in " + rows(a, listId));
    }

    /** Opens a folder's action sheet and taps one of its actions; returns the screen it starts. */
    private <T extends AppCompatActivity> T act(String name, int action, Class<T> screen) throws Exception {
        row(main, R.id.pathlist, name).findViewById(R.id.fileaction).performClick();
        AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("path_action") != null);
        main.getSupportFragmentManager().findFragmentByTag("path_action").getView().findViewById(action).performClick();
        // Waits for the started activity, then takes it as the given screen type.
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return AppTestSupport.nextStarted(screen);
    }

    /** The titles and summaries in a share screen's preference list. */
    private static List<String> prefs(AppCompatActivity a) {
        List<String> titles = new ArrayList<>();
        // With no preference fragment yet, a null list gives an empty result.
        for (View row : children(pref(a) == null ? null : pref(a).getListView())) {
            TextView t = row.findViewById(android.R.id.title);
            TextView summary = row.findViewById(android.R.id.summary);
            if (t != null) titles.add(t.getText().toString());
            // Titles and non-empty summaries go into one flat list, so a caller can wait for
            // either, e.g. an invitee's e-mail or a saved label.
            if (summary != null && summary.getText().length() > 0) titles.add(summary.getText().toString());
        }
        return titles;
    }

    private static PreferenceFragmentCompat pref(AppCompatActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Returns the first preference fragment that has a view, or null while none does.
            if (f instanceof PreferenceFragmentCompat && f.getView() != null) return (PreferenceFragmentCompat) f;
        }
        return null;
    }

    /** Taps the preference row with this title (once it shows). */
    private static void tap(AppCompatActivity a, String title) throws Exception {
        AppTestSupport.idleUntil(() -> prefs(a).contains(title));
        for (View row : children(pref(a).getListView())) {
            TextView t = row.findViewById(android.R.id.title);
            // Clicks every row whose title matches, not just the first.
            if (t != null && title.equals(t.getText().toString())) row.performClick();
        }
        AppTestSupport.idleUntil(() -> true);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Falls back to an empty string when the latest dialog has no message view.
        return message == null ? "" : message.getText().toString();
    }

    /** On the create screen: Add user, the e-mail typed in. */
    private static void addUser(ShareCreateActivity create, String email) throws Exception {
        tap(create, create.getString(R.string.share_manage_adduser_title));
        ((EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(email);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The user is added once the e-mail shows in the form's list.
        AppTestSupport.idleUntil(() -> prefs(create).contains(email));
    }

    /** The owner shares a folder with these e-mails through Make share. */
    private void share(String folder, String... emails) throws Exception {
        ShareCreateActivity create = act(folder, R.id.bottomsheetActionMakeShare, ShareCreateActivity.class);
        for (String email : emails) addUser(create, email);
        create.findViewById(R.id.share_create).performClick();
        // Creating the share finishes the form, which is the sign the request completed.
        AppTestSupport.idleUntil(create::isFinishing);
    }

    /** The invitee opens the invitation row; returns the invitation screen once loaded. */
    private ShareInvitationActivity invitation() throws Exception {
        // Waits until some row has a share_view button, then uses row 0, which holds the
        // invitation, and checks that its message names the owner.
        AppTestSupport.idleUntil(() -> children(main.findViewById(R.id.pathlist)).stream().anyMatch(r -> r.findViewById(R.id.share_view) != null));
        View invite = children(main.findViewById(R.id.pathlist)).get(0);
        assertEquals(main.getString(R.string.share_reqs_title_msg, OWNER), ((TextView) invite.findViewById(R.id.share_msg)).getText().toString());
        invite.findViewById(R.id.share_view).performClick();
        ShareInvitationActivity screen = AppTestSupport.nextStarted(ShareInvitationActivity.class);
        // The screen is loaded once its destination preference shows.
        AppTestSupport.idleUntil(() -> prefs(screen).contains(screen.getString(R.string.share_reqs_destination)));
        return screen;
    }

    /** The invitee accepts the invitation into a folder picked on the way. */
    private void accept(String folder) throws Exception {
        ShareInvitationActivity screen = invitation();
        tap(screen, screen.getString(R.string.share_reqs_destination));
        // Tapping a folder opens it, so the folder's own name leaving the picker list shows the
        // tap took effect.
        AppTestSupport.idleUntil(() -> rows(screen, R.id.copytolist).contains(folder));
        row(screen, R.id.copytolist, folder).performClick();
        AppTestSupport.idleUntil(() -> !rows(screen, R.id.copytolist).contains(folder));
        screen.findViewById(R.id.copyhere).performClick();
        // Accept is pressed only after the footer shows and the destination row names the chosen
        // folder.
        AppTestSupport.idleUntil(() -> screen.findViewById(R.id.footer).getVisibility() == View.VISIBLE && prefs(screen).contains(folder));
        screen.findViewById(R.id.share_reqs_accept).performClick();
        AppTestSupport.idleUntil(screen::isFinishing);
        assertEquals("Joined shared folder successfully.", ShadowToast.getTextOfLatestToast());
    }

    private static JSONObject state() throws Exception {
        // The engine keeps its state as JSON at syncus/state.json under the app's "default"
        // directory.
        File f = new File(RuntimeEnvironment.getApplication().getDir("default", 0), "syncus/state.json");
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /** The only share the engine holds. */
    private static JSONObject theShare() throws Exception {
        JSONObject shares = state().getJSONObject("shares");
        // Fails unless exactly one share exists, then returns the entry under its only key.
        assertEquals(1, shares.length());
        return shares.getJSONObject(shares.keys().next());
    }

    private static File cloud(String email, String path) throws Exception {
        // Each account's cloud folder is named by the userid recorded for its e-mail in
        // state.json.
        long uid = state().getJSONObject("accounts").getJSONObject(email).getLong("userid");
        return new File(RuntimeEnvironment.getApplication().getDir("default", 0), "syncus/cloud/" + uid + "/" + path);
    }

    @Test
    public void shareAFolderAndTheInviteeAcceptsItIntoAChosenFolder() throws Exception {
        signInAs(OWNER, "Files/docs/a.txt");
        share("docs", FRIEND);
        JSONArray people = theShare().getJSONArray("people");
        // Right after creation, the invitee's status is Pending.
        assertEquals(FRIEND, people.getJSONObject(1).getString("email"));
        assertEquals("Pending", people.getJSONObject(1).getString("status"));

        // The friend gets a file under inbox so that this folder exists as a target for the
        // accepted share.
        signInAs(FRIEND, "Files/inbox/x.txt");
        accept("inbox");
        // The share appears as docs inside inbox and lists the owner's a.txt.
        row(main, R.id.pathlist, "inbox").performClick();
        AppTestSupport.idleUntil(() -> rows(main, R.id.pathlist).contains("docs"));
        row(main, R.id.pathlist, "docs").performClick();
        AppTestSupport.idleUntil(() -> rows(main, R.id.pathlist).equals(List.of("a.txt")));
        // Once accepted, the friend's status is Active, and the friend's cloud path holds the
        // owner's bytes.
        assertEquals("Active", theShare().getJSONArray("people").getJSONObject(1).getString("status"));
        assertEquals("alpha", Files.readString(cloud(FRIEND, "Files/inbox/docs/a.txt").toPath()));
    }

    @Test
    public void theOwnerChangesLabelAndPermissionsRemovesAMemberAndStopsSharing() throws Exception {
        signInAs(OWNER, "Files/docs/a.txt");
        // Two people are invited, but only the friend accepts, so the other stays pending until
        // removed below.
        share("docs", FRIEND, "other@example.invalid");
        signInAs(FRIEND, "Files/inbox/x.txt");
        accept("inbox");
        // Switching back to the owner gives a fresh file list from which the share can be managed.
        signInAs(OWNER, "Files/docs/a.txt");

        ShareManageActivity manage = act("docs", R.id.bottomsheetActionManageShare, ShareManageActivity.class);
        tap(manage, manage.getString(R.string.share_manage_label));
        AlertDialog label = dialog();
        ((EditText) label.findViewById(R.id.share_label_txt)).setText("Team docs");
        label.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The save runs off the main thread: until the reply, the dialog stays up with its spinner.
        assertTrue(label.isShowing() && label.findViewById(R.id.sharelabel_spinner).getVisibility() == View.VISIBLE);
        AppTestSupport.idleUntil(() -> !label.isShowing() && prefs(manage).contains("Team docs"));
        // Tapping the friend's row opens that member's permissions dialog.
        tap(manage, FRIEND);
        ((CheckBox) dialog().findViewById(R.id.seeothers_checkbox)).setChecked(false);
        // The test waits for the invite box to be enabled before ticking it and again after, so
        // each change is done before the next step.
        AppTestSupport.idleUntil(() -> dialog().findViewById(R.id.invite_checkbox).isEnabled());
        ((CheckBox) dialog().findViewById(R.id.invite_checkbox)).setChecked(true);
        AppTestSupport.idleUntil(() -> dialog().findViewById(R.id.invite_checkbox).isEnabled());
        // The negative button closes the dialog, after which the saved label and permissions are
        // read from state.json.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idleUntil(() -> prefs(manage).contains("Team docs"));
        JSONObject perms = theShare().getJSONArray("people").getJSONObject(1).getJSONObject("perms");
        // The label is stored under the key "___label"; granted permissions are keys present in
        // perms.
        assertEquals("Team docs", theShare().getString("___label"));
        assertTrue(perms.has("perINVITE"));
        assertFalse(perms.has("perSEEOTHERS"));

        tap(manage, manage.getString(R.string.share_manage_removeuser_title));
        AlertDialog remove = dialog();
        // Ticks the other invitee's box by walking the dialog's whole view tree.
        check(remove.findViewById(R.id.share_removeuser_spinner).getRootView(), "other@example.invalid");
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The remove is confirmed, then the dialog that follows is answered with its negative
        // button.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idleUntil(() -> manage.getString(R.string.feedback_share_removeuser_success).equals(ShadowToast.getTextOfLatestToast()));
        // Two people are left: the owner and the friend.
        assertEquals(2, theShare().getJSONArray("people").length());

        // Stop sharing without the remote wipe: the member keeps a copy of the files.
        tap(manage, manage.getString(R.string.share_manage_disableshare_title));
        // Item 0 of the stop-sharing choices is picked before confirming.
        shadowOf(dialog().getListView()).performItemClick(0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(manage::isFinishing);
        assertEquals(0, state().getJSONObject("shares").length());
        File copy = cloud(FRIEND, "Files/inbox/docs");
        // After sharing stops, the friend's docs is a real folder rather than a symbolic link, and
        // it still holds a.txt.
        assertFalse(Files.isSymbolicLink(copy.toPath()));
        assertEquals("alpha", Files.readString(new File(copy, "a.txt").toPath()));
    }

    @Test
    public void aLabelSavedAfterTheScreenTurnedIsKept() throws Exception {
        signInAs(OWNER, "Files/docs/a.txt");
        share("docs", FRIEND);
        // Signing in again as the owner gives a new list from which Manage share is opened.
        signInAs(OWNER, "Files/docs/a.txt");
        ShareManageActivity manage = act("docs", R.id.bottomsheetActionManageShare, ShareManageActivity.class);
        tap(manage, manage.getString(R.string.share_manage_label));
        // The label dialog is open when the activity is recreated. The label is then typed into
        // the latest dialog, the one shown after the turn, and must still reach state.json.
        manage.recreate();
        AppTestSupport.turned(manage);
        AlertDialog label = dialog();
        ((EditText) label.findViewById(R.id.share_label_txt)).setText("Team docs");
        label.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> !label.isShowing());
        assertEquals("Team docs", theShare().getString("___label"));
    }

    /** Ticks the remove-users row of this person. */
    private static void check(View v, String name) {
        // Recurses through every child. When a TextView among a group's children shows the name,
        // the checkbox that is the first child of that group's first child is ticked.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c instanceof TextView && name.equals(((TextView) c).getText().toString())) {
                    ((CheckBox) ((ViewGroup) g.getChildAt(0)).getChildAt(0)).setChecked(true);
                }
                check(c, name);
            }
        }
    }

    @Test
    public void theInviteeDeclinesOneShareAndLeavesAnother() throws Exception {
        signInAs(OWNER, "Files/docs/a.txt", "Files/pics/p.txt");
        share("docs", FRIEND);
        share("pics", FRIEND);
        signInAs(FRIEND, "Files/inbox/x.txt");
        // The first invitation row is the docs share, which is shared first.
        ShareInvitationActivity docs = invitation();
        docs.findViewById(R.id.share_reqs_decline).performClick();
        AppTestSupport.idleUntil(docs::isFinishing);
        assertEquals("Declined successfully.", ShadowToast.getTextOfLatestToast());
        // After the decline, the docs share keeps one person, so the friend's entry is dropped.
        assertEquals(1, state().getJSONObject("shares").getJSONObject(docsShare()).getJSONArray("people").length());

        // Back in the file list, the invitations load again when the list is rebuilt.
        row(main, R.id.pathlist, "inbox").performClick();
        AppTestSupport.idleUntil(() -> rows(main, R.id.pathlist).contains("x.txt"));
        // Back from inbox to the root list, which shows the pics invitation that accept then
        // opens.
        main.onBackPressed();
        accept("inbox");
        row(main, R.id.pathlist, "inbox").performClick();
        AppTestSupport.idleUntil(() -> rows(main, R.id.pathlist).contains("pics"));
        // For the friend, the share's action sheet opens the manage screen with a Leave share row.
        ShareManageActivity manage = act("pics", R.id.bottomsheetActionManageShare, ShareManageActivity.class);
        tap(manage, manage.getString(R.string.share_manage_leaveshare_title));
        // Leaving is confirmed with the negative button of the dialog.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idleUntil(manage::isFinishing);
        // The friend's copy is removed, but the owner's file stays.
        assertFalse(cloud(FRIEND, "Files/inbox/pics").exists());
        assertTrue(cloud(OWNER, "Files/pics/p.txt").exists());
        JSONObject shares = state().getJSONObject("shares");
        // Each share that remains lists one person.
        for (Iterator<String> it = shares.keys(); it.hasNext(); ) assertEquals(1, shares.getJSONObject(it.next()).getJSONArray("people").length());
    }

    /** The id of the share of docs. */
    private static String docsShare() throws Exception {
        // Takes the first key of shares, which the test that calls it reads as the docs share.
        return state().getJSONObject("shares").keys().next();
    }

    @Test
    public void theCreateFormNeedsAnInviteeAndALabelAndSharesDoNotNest() throws Exception {
        // a.txt sits two levels down, so top contains docs, allowing a share on docs and then an
        // attempt on its parent.
        signInAs(OWNER, "Files/top/docs/a.txt");
        ShareCreateActivity create = act("top", R.id.bottomsheetActionMakeShare, ShareCreateActivity.class);
        AppTestSupport.idleUntil(() -> prefs(create).contains(create.getString(R.string.share_manage_adduser_title)));
        create.findViewById(R.id.share_create).performClick();
        // With no invitee, Create shows the missing e-mail message and creates nothing.
        assertEquals(create.getString(R.string.pref_share_emailmissing), message());
        dialog().dismiss();
        addUser(create, FRIEND);
        ((EditTextPreference) pref(create).findPreference("pref_share_label")).setText("");
        create.findViewById(R.id.share_create).performClick();
        assertEquals(create.getString(R.string.error_sharereq_label_missing), message());
        create.finish();
        // Neither failed attempt leaves a share in the engine state.
        assertFalse(state().has("shares") && state().getJSONObject("shares").length() > 0);

        row(main, R.id.pathlist, "top").performClick();
        AppTestSupport.idleUntil(() -> rows(main, R.id.pathlist).contains("docs"));
        // docs inside top is shared first, and Back returns to the root list where top shows.
        share("docs", FRIEND);
        main.onBackPressed();
        AppTestSupport.idleUntil(() -> rows(main, R.id.pathlist).contains("top"));
        ShareCreateActivity outer = act("top", R.id.bottomsheetActionMakeShare, ShareCreateActivity.class);
        addUser(outer, FRIEND);
        outer.findViewById(R.id.share_create).performClick();
        // Sharing top, which contains the shared docs, is refused with the nested-share error, and
        // the one share stays.
        AppTestSupport.idleUntil(() -> outer.getString(R.string.error_sharecreate_nested).equals(message()));
        assertEquals(1, state().getJSONObject("shares").length());
    }
}

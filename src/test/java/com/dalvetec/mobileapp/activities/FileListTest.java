/*
 * These Robolectric tests drive MainActivity's file list the way a user would. Before each test,
 * the user signs in through AppTestSupport, the engine gets Files/docs/a.txt and Files/b.txt, and
 * the first listing is awaited. Each test then taps rows, action sheets, dialogs and the copy/move
 * picker. It checks the rows on screen, the intents and services that were started, the toasts,
 * and the files the engine keeps under the app's own directory. The small helpers find rows by the
 * text of their filename view and pump the main looper until a condition holds. @After clears
 * process-wide statics so the next test gets a fresh app.
 */
package com.dalvetec.mobileapp.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvetec.mobileapp.AppTestSupport;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.fragments.FilesFragment;
import com.dalvetec.mobileapp.services.CopyForegroundService;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;
import com.dalvetec.mobileapp.NativeApi;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import syncus.Engine;

/** The jobs of the file list, started where the user starts them: a row, its action sheet, the add button. */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    /**
     * Shared with every activity in the test; shadowOf(app) records started activities and
     * services, and tests take them off in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        // The user allowed storage access when the app asked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AppTestSupport.signIn("files@example.invalid", "secret1");
        // A pending started activity means the sign-in screen handled the deep link and moved on.
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Files are put after sign-in but before the main screen is built, so its first listing
        // already shows them.
        Engine.putFile("Files/docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        Engine.putFile("Files/b.txt", "bravo".getBytes(StandardCharsets.UTF_8));
        // Asserts that the started intent targets MainActivity, then builds it through setup.
        main = AppTestSupport.nextStarted(MainActivity.class);
        // The listing loads asynchronously, so the test waits for a known row before it acts.
        AppTestSupport.idleUntil(() -> rows().contains("b.txt"));
    }

    @After
    public void tearDown() throws Exception {
        // Without this reset, static state such as the upload manager and WorkManager would carry
        // into the next test.
        AppTestSupport.resetProcessState();
    }

    private List<String> rows() {
        return rows(R.id.pathlist);
    }

    private List<String> rows(int listId) {
        // Filename texts of the laid-out rows; an empty list if the activity has no view with that
        // id.
        return AppTestSupport.texts(main, listId, R.id.filename);
    }

    private View row(String name) {
        return row(R.id.pathlist, name);
    }

    private View row(int listId, String name) {
        // Throws an AssertionError that lists the shown names when no row matches.
        return AppTestSupport.row(main, listId, R.id.filename, name);
    }

    /** Opens the row's action sheet and taps one of its actions. */
    private void act(String name, int action) throws Exception {
        row(name).findViewById(R.id.fileaction).performClick();
        // Showing the sheet commits a fragment transaction that only runs on a later looper pass,
        // so the test waits for the tag to appear.
        AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("path_action") != null);
        main.getSupportFragmentManager().findFragmentByTag("path_action").getView().findViewById(action).performClick();
        // The condition is already true, so the loop body never runs and this is one idle of the
        // main looper that lets the tap's posted work finish.
        AppTestSupport.idleUntil(() -> true);
    }

    private AlertDialog dialog() {
        // The most recent dialog shown anywhere, so tests dismiss one before opening the next.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types a name into the latest dialog's field and taps its positive button. */
    private void submit(int field, String text) throws Exception {
        ((EditText) dialog().findViewById(field)).setText(text);
        // The dialog stays open when the input is refused, so the next submit can retype into the
        // same field.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> true);
    }

    private String error() {
        // The error shown inside the dialog's own layout rather than in a toast.
        return ((TextView) dialog().findViewById(R.id.error_message_text)).getText().toString();
    }

    /** In the copy/move picker: taps the folders on the way, then the button at the end. */
    private void pick(String... folders) throws Exception {
        for (String folder : folders) {
            // The picker loads each folder asynchronously, so every step waits for the next
            // folder's row.
            AppTestSupport.idleUntil(() -> rows(R.id.copytolist).contains(folder));
            row(R.id.copytolist, folder).performClick();
            AppTestSupport.idleUntil(() -> true);
        }
        main.findViewById(R.id.copyhere).performClick();
        AppTestSupport.idleUntil(() -> true);
    }

    private static File cloud(String path) {
        // Resolves path inside the first entry listed under syncus/cloud in the app's "default"
        // dir. If there is more than one entry, which one comes first depends on the file system's
        // listing order.
        return new File(RuntimeEnvironment.getApplication().getDir("default", 0), "syncus").toPath().resolve("cloud").toFile().listFiles()[0].toPath().resolve(path).toFile();
    }

    @Test
    public void theMainScreenAsksForTheStorageAccessThatTheFileActionsNeed() throws Exception {
        // No request is made because setup already granted READ_MEDIA_IMAGES; denying it makes a
        // fresh MainActivity ask for exactly that one.
        assertNull(shadowOf(main).getLastRequestedPermission());
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(again).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void browseFoldersAndOpenAFile() throws Exception {
        // Folders come before files: by name alone b.txt would sort before docs.
        assertEquals(List.of("docs", "b.txt"), rows());
        row("docs").performClick();
        AppTestSupport.idleUntil(() -> rows().equals(List.of("a.txt")));

        row("a.txt").performClick();
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The MIME type follows the .txt extension; the bytes are read through the content
        // resolver from the intent's URI.
        assertEquals("text/plain", open.getType());
        InputStream in = app.getContentResolver().openInputStream(open.getData());
        assertEquals("alpha", new String(in.readAllBytes(), StandardCharsets.UTF_8));

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_vault));
        // The empty view is looked up on each check, because it exists only once the vault
        // fragment's layout is in place.
        AppTestSupport.idleUntil(() -> main.findViewById(R.id.filelist_empty) != null && main.findViewById(R.id.filelist_empty).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.filelist_empty_vault_title),
                ((TextView) main.findViewById(R.id.filelist_empty_title)).getText().toString());
    }

    @Test
    public void saveAFileToTheDevicesDownloads() throws Exception {
        act("b.txt", R.id.bottomsheetActionDownload);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "b.txt");
        AppTestSupport.idleUntil(saved::exists);
        assertEquals("bravo", Files.readString(saved.toPath()));
        // The toast formats the message with the saved file's name.
        assertEquals(main.getString(R.string.dialog_download_copy_single_msg, "b.txt"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendOneFileThenTwoSelectedToAnotherApp() throws Exception {
        Engine.putFile("Files/c.txt", "charlie".getBytes(StandardCharsets.UTF_8));
        ((FilesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).refresh();
        AppTestSupport.idleUntil(() -> rows().contains("c.txt"));
        act("b.txt", R.id.bottomsheetActionShare);
        Intent send = chosen(Intent.ACTION_SEND);
        assertEquals("bravo", read(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        // The long click starts selection with b.txt and the plain click then adds c.txt; the
        // share action lives in the window's decor view, not in the content layout.
        row("b.txt").performLongClick();
        row("c.txt").performClick();
        main.getWindow().getDecorView().findViewById(R.id.multi_action_share).performClick();
        Intent sendBoth = chosen(Intent.ACTION_SEND_MULTIPLE);
        List<Uri> streams = sendBoth.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(List.of("bravo", "charlie"), List.of(read(streams.get(0)), read(streams.get(1))));
    }

    @Test
    public void belowTheLowPowerRowATapSelectsTheFileTapped() throws Exception {
        // Turns on power-save mode and repeats the two-file selection, so the checks confirm that
        // the tap still selects c.txt: exactly two streams, bravo then charlie.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        Engine.putFile("Files/c.txt", "charlie".getBytes(StandardCharsets.UTF_8));
        ((FilesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).refresh();
        AppTestSupport.idleUntil(() -> rows().contains("c.txt"));
        row("b.txt").performLongClick();
        row("c.txt").performClick();
        main.getWindow().getDecorView().findViewById(R.id.multi_action_share).performClick();
        List<Uri> streams = chosen(Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertEquals(List.of("bravo", "charlie"), List.of(read(streams.get(0)), read(streams.get(1))));
    }

    /** The chooser the app started, titled "Share with", around an intent that may read what it sends. */
    private Intent chosen(String action) throws Exception {
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.action_chooser_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, send.getAction());
        // The send intent must grant read access to its content URIs, or the receiving app could
        // not open the streams.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    private String read(Uri uri) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void renameRefusesAnExistingNameOrASlash() throws Exception {
        act("b.txt", R.id.bottomsheetActionRename);
        submit(R.id.rename_txt, "x/y.txt");
        // A slash fails the dialog's own check before the engine is called.
        assertEquals(main.getString(R.string.error_rename_illegal_char_error), error());
        dialog().dismiss();
        // Each rename opens a new dialog; the previous one is dismissed first so dialog() finds
        // the new one.
        act("b.txt", R.id.bottomsheetActionRename);
        submit(R.id.rename_txt, "docs");
        // Choosing an existing name gives a message formatted with the file being renamed, here
        // b.txt, not the name typed in.
        assertEquals(main.getString(R.string.error_rename_exist, "b.txt"), error());
        dialog().dismiss();

        act("b.txt", R.id.bottomsheetActionRename);
        submit(R.id.rename_txt, "c.txt");
        AppTestSupport.idleUntil(() -> rows().equals(List.of("docs", "c.txt")));
        // The rename reaches the engine's disk copy, not just the rows.
        assertTrue(cloud("Files/c.txt").exists());
    }

    @Test
    public void renameToNoNameFails() throws Exception {
        act("b.txt", R.id.bottomsheetActionRename);
        // An empty name gets past the dialog's checks but fails further on: the dialog shows the
        // failure, a generic toast appears, and b.txt stays on disk.
        submit(R.id.rename_txt, "");
        assertEquals(main.getString(R.string.error_rename_failed), error());
        assertEquals(main.getString(R.string.error_unhandled), ShadowToast.getTextOfLatestToast());
        assertTrue(cloud("Files/b.txt").exists());
    }

    @Test
    public void moveAFileIntoAFolderButNotWhereItIs() throws Exception {
        act("b.txt", R.id.bottomsheetActionMove);
        // At its top level the picker offers only Sync and Vault.
        assertEquals(List.of("Sync", "Vault"), rows(R.id.copytolist));
        pick("Sync");
        // Confirming at Sync targets the folder b.txt already lives in, so the same-location
        // message shows. After it is dismissed the picker stays at Sync, and docs can be tapped.
        assertEquals(main.getString(R.string.error_copy_same_location_msg),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().dismiss();

        pick("docs");
        // The moved file leaves the current folder, so only docs remains in the list.
        AppTestSupport.idleUntil(() -> rows().equals(List.of("docs")));
        assertTrue(cloud("Files/docs/b.txt").exists());
        row("docs").performClick();
        AppTestSupport.idleUntil(() -> rows().equals(List.of("a.txt", "b.txt")));
    }

    @Test
    public void copyAFolderIntoTheVault() throws Exception {
        act("docs", R.id.bottomsheetActionCopy);
        pick("Vault");
        Intent copy = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the test builds the copy service from the
        // recorded intent and delivers one start command (flags 0, startId 1).
        Robolectric.buildService(CopyForegroundService.class, copy).create().startCommand(0, 1);
        AppTestSupport.idleUntil(() -> cloud("Vault/docs/a.txt").exists());
        // A copy leaves its source in place, unlike the move above.
        assertTrue(cloud("Files/docs/a.txt").exists());
        AppTestSupport.idleUntil(() -> rows().contains("docs"));
    }

    @Test
    public void duplicateAFile() throws Exception {
        act("b.txt", R.id.bottomsheetActionDuplicate);
        AppTestSupport.idleUntil(() -> rows().size() == 3);
        // The duplicate's name puts " copy" before the extension: b.txt becomes "b copy.txt".
        assertEquals(List.of("docs", "b copy.txt", "b.txt"), rows());
        assertEquals("bravo", Files.readString(cloud("Files/b copy.txt").toPath()));
    }

    @Test
    public void turningTheScreenWhileDuplicatingMakesOneCopy() throws Exception {
        row("b.txt").findViewById(R.id.fileaction).performClick();
        AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("path_action") != null);
        main.getSupportFragmentManager().findFragmentByTag("path_action").getView().findViewById(R.id.bottomsheetActionDuplicate).performClick();
        // Runs the pending fragment transactions before the screen turn, so the tap's work is
        // committed before recreate.
        main.getSupportFragmentManager().executePendingTransactions();
        main.recreate();
        AppTestSupport.idleUntil(() -> cloud("Files/b copy.txt").exists());
        // The pause leaves time for any further copy to land before the sorted disk listing checks
        // that exactly one exists.
        Thread.sleep(500);
        assertEquals(List.of("b copy.txt", "b.txt", "docs"), Arrays.stream(cloud("Files").list()).sorted().toList());
    }

    @Test
    public void deleteOneFileThenSeveralSelected() throws Exception {
        // One-byte files are enough; only their names and removal are checked.
        Engine.putFile("Files/c.txt", new byte[1]);
        Engine.putFile("Files/d.txt", new byte[1]);
        ((FilesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).refresh();
        act("b.txt", R.id.bottomsheetActionDelete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> rows().equals(List.of("docs", "c.txt", "d.txt")));
        assertTrue(!cloud("Files/b.txt").exists());

        row("c.txt").performLongClick();
        row("d.txt").performClick();
        main.getWindow().getDecorView().findViewById(R.id.multi_action_delete).performClick();
        // The confirmation for the selection appears after posted work, so the test waits for it
        // to be showing before it taps.
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> rows().equals(List.of("docs")));
        assertTrue(!cloud("Files/c.txt").exists() && !cloud("Files/d.txt").exists());
    }

    @Test
    public void aFolderTooLargeToDeleteStaysWhenTheScreenTurns() throws Exception {
        // Six hundred empty subfolders are made straight on disk, so the engine sees a large tree
        // under docs.
        for (int i = 0; i < 600; i++) assertTrue(cloud("Files/docs/d" + i).mkdir());
        act("docs", R.id.bottomsheetActionDelete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String tooLarge = main.getString(R.string.feedback_folder_delete_too_large);
        AppTestSupport.idleUntil(() -> tooLarge.equals(prompt()));
        main.recreate();
        // After the screen turns the dialog still shows the too-large message, and the folder is
        // still on disk.
        AppTestSupport.idleUntil(() -> tooLarge.equals(prompt()));
        assertTrue(cloud("Files/docs/d0").isDirectory());
    }

    private String prompt() {
        return ((TextView) dialog().findViewById(R.id.dialog_folderdelete_prompt)).getText().toString();
    }

    @Test
    public void createAFolderAndATextFileFromTheAddButton() throws Exception {
        addSheet();
        // The sheet's dialog stays open on each refusal, so the three names are tried in one
        // dialog.
        submit(R.id.foldername, "");
        assertEquals(main.getString(R.string.error_name_too_short), error());
        submit(R.id.foldername, "docs");
        assertEquals(main.getString(R.string.error_rename_exist, "docs"), error());
        submit(R.id.foldername, "new");
        AppTestSupport.idleUntil(() -> rows().contains("new"));
        assertTrue(cloud("Files/new").isDirectory());

        addSheet();
        dialog().findViewById(R.id.bottomsheetActionCreateTxt).performClick();
        submit(R.id.foldername, "notes.txt");
        // The new text file starts empty in the upload manager's temp dir rather than in the
        // engine's cloud tree.
        File made = new File(SyncUploadManager.getInstance().getTempDir(), "notes.txt");
        assertTrue(made.exists());
        assertEquals(0, made.length());
    }

    private void addSheet() throws Exception {
        main.findViewById(R.id.fab).performClick();
        // Tapping the add button shows a sheet tagged filelist_action; its create action opens the
        // name dialog.
        AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("filelist_action") != null);
        main.getSupportFragmentManager().findFragmentByTag("filelist_action").getView().findViewById(R.id.bottomsheetActionCreate).performClick();
        AppTestSupport.idleUntil(() -> true);
    }

    @Test
    public void starAFileAndSeeItInTheStarredList() throws Exception {
        act("b.txt", R.id.bottomsheetActionFavourite);
        // The starred toast is the sign that the engine recorded the star before the starred list
        // is opened.
        AppTestSupport.idleUntil(() -> main.getString(R.string.message_starred).equals(ShadowToast.getTextOfLatestToast()));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_starred));
        AppTestSupport.idleUntil(() -> rows().equals(List.of("b.txt")));
    }

    @Test
    public void folderOfflineStaysBehindThePaidPlanPrompt() throws Exception {
        act("docs", R.id.bottomsheetActionSaveToLocal);
        // For a folder, the save-offline action stops at the upgrade dialog.
        assertEquals(main.getString(R.string.dialog_upgrade),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void makeAFileOfflineFollowANewerVersionThenRemoveIt() throws Exception {
        // The device has room (the app wants 300 MiB free) and Wi-Fi (offline downloads wait for it by default).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        act("b.txt", R.id.bottomsheetActionSaveToLocal);
        // The offline flag on the row appears only once the download has finished.
        AppTestSupport.idleUntil(() -> row("b.txt").findViewById(R.id.file_flag_offline).getVisibility() == View.VISIBLE);
        // Only b.txt is offline, so its copy is the first entry of offlinefiles.
        File copy = new File(NativeApi.getOfflineFiles().getJSONArray("offlinefiles").getJSONObject(0).getString("path"));
        assertEquals("bravo", Files.readString(copy.toPath()));
        // The offline copy is kept in the app's own files, not in the cache that the system may clear.
        assertTrue(copy.getPath().startsWith(app.getFilesDir().getPath()));

        Engine.putFile("Files/b.txt", "bravo, newer".getBytes(StandardCharsets.UTF_8));
        ((FilesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).refresh();
        // 12 is the byte length of "bravo, newer" (5+1+1+5), so the wait ends once the newer
        // version has replaced the offline copy.
        AppTestSupport.idleUntil(() -> copy.length() == 12 && row("b.txt").findViewById(R.id.file_flag_offline).getVisibility() == View.VISIBLE);
        assertEquals("bravo, newer", Files.readString(copy.toPath()));

        act("b.txt", R.id.bottomsheetActionRemoveFromLocal);
        AppTestSupport.idleUntil(() -> row("b.txt").findViewById(R.id.file_flag_offline).getVisibility() == View.GONE);
        // Removing it deletes the file on the device and empties the offline list.
        assertTrue(!copy.exists() && NativeApi.getOfflineFiles().getJSONArray("offlinefiles").length() == 0);
    }
}

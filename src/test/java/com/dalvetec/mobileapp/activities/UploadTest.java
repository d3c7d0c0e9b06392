/*
 * Robolectric tests of every way a file reaches the cloud. They cover the add sheet's picker,
 * camera and create actions, sharing into ImportFileActivity, re-uploading an edited offline copy,
 * and restarting a failed upload from the upload manager. @Before signs in, seeds Files/docs/a.txt
 * in the syncus Engine and waits until MainActivity lists docs; each test then drives the UI and
 * waits with idleUntil for rows or files to appear. Results are checked on disk through cloud(),
 * and content from other apps is faked by served() URIs registered on the shadow content resolver.
 */
package com.dalvetec.mobileapp.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.mobileapp.AppTestSupport;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import syncus.Engine;

/** Uploads: picked files, a camera photo, a new document, files shared from another app, and the upload manager. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * The same address serves sign-in and Engine.setUserStatus, so the status change in the
     * failed-upload test applies to the signed-in user.
     */
    private static final String EMAIL = "upload@example.invalid";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        AppTestSupport.nameProcess(app);
        // Granted on the shadow application before sign-in, so later permission checks for media
        // images pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AppTestSupport.signIn(EMAIL, "secret1");
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Seeded after sign-in but before MainActivity is taken. Combined with the wait below,
        // every test starts at the root showing one folder, docs, which holds a.txt.
        Engine.putFile("Files/docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        main = AppTestSupport.nextStarted(MainActivity.class);
        // rows() is evaluated repeatedly inside the wait, and each call lays the window out again,
        // so new rows appear as the list updates.
        AppTestSupport.idleUntil(() -> rows().contains("docs"));
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetProcessState();
    }

    @Test
    public void pickTwoFilesAndSeeBothInTheFolder() throws Exception {
        row("docs").performClick();
        // Waiting for an exact list confirms the navigation into docs finished before the add
        // sheet is used.
        AppTestSupport.idleUntil(() -> rows().equals(List.of("a.txt")));
        Intent chooser = addSheet(R.id.bottomsheetActionUpload);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Two items in ClipData is how a multi-select picker returns its choice; receiveResult
        // hands it to main as if the chooser returned RESULT_OK.
        ClipData picked = new ClipData("files", new String[] {"*/*"}, new ClipData.Item(served("one.txt", "first")));
        picked.addItem(new ClipData.Item(served("two.txt", "second")));
        Intent data = new Intent();
        data.setClipData(picked);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, data);

        // containsAll rather than equals, because a.txt is listed too.
        AppTestSupport.idleUntil(() -> rows().containsAll(List.of("one.txt", "two.txt")));
        // Contents are read from the cloud store on disk, so the check covers the bytes uploaded
        // and not only the names listed.
        assertEquals("first", Files.readString(cloud("Files/docs/one.txt").toPath()));
        assertEquals("second", Files.readString(cloud("Files/docs/two.txt").toPath()));
    }

    @Test
    public void aPickedFileWhoseStreamBreaksIsNotUploadedCut() throws Exception {
        // The providing app hands over a few bytes, then its stream fails.
        Uri picked = Uri.parse("content://com.example.files/shared/cut.txt");
        // Each read decrements left after comparing it: the first four reads return 'x' (left goes
        // 4, 3, 2, 1 to 0), and the fifth and every later read throws.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new InputStream() {
            private int left = 4;

            @Override
            public int read() throws IOException {
                if (left-- > 0) return 'x';
                throw new IOException("the providing app went away");
            }
        });
        Intent chooser = addSheet(R.id.bottomsheetActionUpload);
        // A single data URI rather than ClipData exercises the single-pick path.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The wait ends on either outcome, an error counted or the file present, so a truncated
        // upload fails the assertion below instead of leaving the wait unmet.
        AppTestSupport.idleUntil(() -> SyncUploadManager.getInstance().getErrorCount() == 1 || cloud("Files/cut.txt").exists());
        assertFalse(cloud("Files/cut.txt").exists());
    }

    @Test
    public void takeAPhotoAndUploadIt() throws Exception {
        Intent capture = addSheet(R.id.bottomsheetActionCamera);
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // The capture intent resolves only if some activity declares ACTION_IMAGE_CAPTURE;
        // CATEGORY_DEFAULT is needed because Android adds it to implicit intents started with
        // startActivity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter captures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cameraApp, captures);
        // CameraCaptureActivity is built with the very intent main started for a result, as
        // Android would launch it.
        CameraCaptureActivity camera = Robolectric.buildActivity(CameraCaptureActivity.class, capture).setup().get();

        // The camera app writes a photo larger than one upload chunk where it was asked to.
        Intent shoot = shadowOf(camera).getNextStartedActivityForResult().intent;
        // 5 << 20 is 5,242,880 bytes. Random seeded with 1 gives the same bytes on every run.
        byte[] photo = new byte[5 << 20];
        new Random(1).nextBytes(photo);
        try (OutputStream out = app.getContentResolver().openOutputStream(shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        // The order matters. The camera activity first gets the capture result and sets its own
        // result, and only then is that result forwarded to main with the intent main started.
        shadowOf(camera).receiveResult(shoot, Activity.RESULT_OK, null);
        shadowOf(main).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        // The uploaded name is the last segment of the result URI's path.
        String name = new File(shadowOf(camera).getResultIntent().getData().getPath()).getName();
        AppTestSupport.idleUntil(() -> rows().contains(name));
        // assertArrayEquals compares every byte, so a lost, repeated or reordered chunk fails the
        // test.
        assertArrayEquals(photo, Files.readAllBytes(cloud("Files/" + name).toPath()));
    }

    @Test
    public void aNewTextDocumentAppearsOnceUploaded() throws Exception {
        // The create action opens a dialog instead of starting an activity, so the returned intent
        // is null and is ignored.
        addSheet(R.id.bottomsheetActionCreate);
        dialog().findViewById(R.id.bottomsheetActionCreateTxt).performClick();
        ((EditText) dialog().findViewById(R.id.foldername)).setText("notes.txt");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppTestSupport.idleUntil(() -> rows().contains("notes.txt"));
        // isFile requires a regular file, so a folder with that name would not pass.
        assertTrue(cloud("Files/notes.txt").isFile());
    }

    @Test
    public void saveTwoSharedFilesToAChosenFolder() throws Exception {
        // A mutable ArrayList, because putParcelableArrayListExtra takes an ArrayList.
        ArrayList<Uri> shared = new ArrayList<>(List.of(served("p.txt", "papa"), served("q.txt", "quebec")));
        // ACTION_SEND_MULTIPLE with a list under EXTRA_STREAM is how another app shares several
        // files at once.
        ImportFileActivity save = Robolectric.buildActivity(ImportFileActivity.class,
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared)).setup().get();
        AppTestSupport.idleUntil(() -> texts(save).containsAll(List.of("p.txt", "q.txt")));

        // Changing the location opens a folder list inside the same activity; row(save, …) finds
        // docs in it.
        save.findViewById(R.id.pref_share_dest_change_location).performClick();
        AppTestSupport.idleUntil(() -> texts(save).contains("docs"));
        row(save, "docs").performClick();
        AppTestSupport.idleUntil(() -> true);
        save.findViewById(R.id.file_list_selectfolder).performClick();
        // The toolbar becoming visible again marks the return from the folder list to the save
        // screen.
        AppTestSupport.idleUntil(() -> save.findViewById(R.id.importfile_toolbar).getVisibility() == View.VISIBLE);
        assertTrue(texts(save).contains("docs"));
        save.findViewById(R.id.importfile_btn_save).performClick();

        // p.txt is then awaited on its own, so the test does not depend on which of the two files
        // lands first.
        AppTestSupport.idleUntil(() -> save.isFinishing() && cloud("Files/docs/q.txt").exists());
        AppTestSupport.idleUntil(() -> cloud("Files/docs/p.txt").exists());
        assertEquals("papa", Files.readString(cloud("Files/docs/p.txt").toPath()));
        assertEquals("quebec", Files.readString(cloud("Files/docs/q.txt").toPath()));
    }

    @Test
    public void anEditedOfflineCopyGoesBackUp() throws Exception {
        row("docs").performClick();
        AppTestSupport.idleUntil(() -> rows().equals(List.of("a.txt")));
        // The row's action button opens a sheet tagged path_action, which differs from the upload
        // manager's fragment_path_action.
        row("a.txt").findViewById(R.id.fileaction).performClick();
        AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("path_action") != null);
        // The device is on Wi-Fi and has room.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // ShadowStatFs gets 1 << 20 (1,048,576) blocks for the total, free and available counts of
        // external storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        main.getSupportFragmentManager().findFragmentByTag("path_action").getView().findViewById(R.id.bottomsheetActionSaveToLocal).performClick();
        // The copy may be nested below this folder, so offlineCopy walks the whole tree to find
        // it.
        File dir = new File(NativeApi.getofflineDir().getString("offlinedir"), "offline");
        AppTestSupport.idleUntil(() -> offlineCopy(dir) != null);
        File offline = offlineCopy(dir);

        // An editor saves the copy: it writes the new text, then deletes its temporary file.
        File tmp = new File(offline.getParentFile(), "a.txt.tmp");
        Files.writeString(tmp.toPath(), "");
        Thread.sleep(200);
        Files.writeString(offline.toPath(), "edited");
        Files.delete(tmp.toPath());
        // read returns null while the cloud file is unreadable, so the wait tolerates it missing.
        AppTestSupport.idleUntil(() -> "edited".equals(read(cloud("Files/docs/a.txt"))));
    }

    @Test
    public void aFailedUploadShowsInTheUploadManagerAndRestarts() throws Exception {
        // While the account is on hold the service refuses uploads.
        Engine.setUserStatus(EMAIL, -1);
        Intent chooser = addSheet(R.id.bottomsheetActionUpload);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(served("late.txt", "late")));
        // Both conditions are required, so the wait ends only once main's window shows the
        // upload-manager message with count 1, not merely when the manager counts the error.
        AppTestSupport.idleUntil(() -> SyncUploadManager.getInstance().getErrorCount() == 1
                && texts(main).contains(main.getString(R.string.uploadmanager_msg, 1)));
        main.findViewById(R.id.button_view).performClick();
        AppTestSupport.idleUntil(() -> texts(main).contains("late.txt"));
        // Literal English text, so this check depends on the default locale's resources.
        assertTrue(texts(main).contains("Failed to upload file"));
        assertTrue(!cloud("Files/late.txt").exists());

        // The status is restored before the restart, so the retried upload is accepted.
        Engine.setUserStatus(EMAIL, 1);
        row("late.txt").findViewById(R.id.fileaction).performClick();
        AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("fragment_path_action") != null);
        main.getSupportFragmentManager().findFragmentByTag("fragment_path_action").getView().findViewById(R.id.bottomsheetTaskRestart).performClick();
        // The empty view becoming visible means the restarted task left the upload manager's list.
        AppTestSupport.idleUntil(() -> main.findViewById(R.id.upload_manager_empty).getVisibility() == View.VISIBLE);
        assertEquals("late", Files.readString(cloud("Files/late.txt").toPath()));
    }

    @Test
    public void sharingNothingOrASlashInANameIsRefused() throws Exception {
        // ACTION_SEND with only EXTRA_TEXT carries no stream, so there is nothing to import: the
        // activity must finish at once and show a toast.
        ImportFileActivity empty = Robolectric.buildActivity(ImportFileActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(app.getString(R.string.error_no_files_import), ShadowToast.getTextOfLatestToast());

        ImportFileActivity save = Robolectric.buildActivity(ImportFileActivity.class,
                new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, served("r.txt", "romeo"))).setup().get();
        AppTestSupport.idleUntil(() -> texts(save).contains("r.txt"));
        save.findViewById(R.id.pref_share_edit_name).performClick();
        AlertDialog rename = dialog();
        // The rename field is found by type inside the dialog's decor view. "x/r.txt" contains the
        // slash that must be refused.
        find(rename.getWindow().getDecorView(), EditText.class).setText("x/r.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends when a different dialog is the latest one, namely the error dialog the
        // refused name raises.
        AppTestSupport.idleUntil(() -> dialog() != rename);
        assertEquals(app.getString(R.string.error_rename_illegal_char_error),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The shown name stays r.txt after the refusal.
        assertTrue(texts(save).contains("r.txt"));
    }

    /**
     * Searches depth first, returning v itself when it has the type, otherwise the first match
     * among its children in order, or null. The loop condition tests for ViewGroup, so it runs
     * zero times on a leaf view.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static File offlineCopy(File dir) {
        // Files.walk includes dir itself and every descendant. Its stream holds directory handles,
        // which try-with-resources closes.
        try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(dir.toPath())) {
            return all.map(java.nio.file.Path::toFile).filter(f -> f.getName().equals("a.txt")).findFirst().orElse(null);
        } catch (java.io.IOException e) {
            // A missing dir makes Files.walk throw an IOException (NoSuchFileException), so
            // polling before the copy exists simply yields null.
            return null;
        }
    }

    /**
     * Returns null on any read failure, including a missing file, so it can be polled inside
     * idleUntil.
     */
    private static String read(File f) {
        try {
            return Files.readString(f.toPath());
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** A content URI that another app serves with the given text. */
    private Uri served(String name, String text) {
        // Each name yields its own URI under one fake authority, so several served files can
        // coexist in a test.
        Uri uri = Uri.parse("content://com.example.files/shared/" + name);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    /** Taps the add button, then one of its sheet's actions; returns what that started for a result, if anything. */
    private Intent addSheet(int action) throws Exception {
        // The fab opens a sheet tagged filelist_action, and the requested action is looked up in
        // that sheet's view.
        main.findViewById(R.id.fab).performClick();
        AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("filelist_action") != null);
        main.getSupportFragmentManager().findFragmentByTag("filelist_action").getView().findViewById(action).performClick();
        AppTestSupport.idleUntil(() -> true);
        // This consumes the recorded start. It is null when the action started nothing for a
        // result, such as the create action that shows a dialog.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private AlertDialog dialog() {
        // Casts the latest shown dialog to the androidx AlertDialog; any other dialog type throws
        // ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> rows() {
        return AppTestSupport.texts(main, R.id.pathlist, R.id.filename);
    }

    private View row(String name) {
        return row(main, name);
    }

    /** The list row (file list, picker or upload manager) whose name is shown. */
    private View row(Activity activity, String name) {
        // Called only for its side effect. Measuring and laying out the window makes the
        // RecyclerView bind rows, without which getChildCount could be 0.
        texts(activity);
        RecyclerView list = activity.findViewById(R.id.pathlist);
        // Only rows attached after layout are searched, that is, those fitting into the
        // 1600-pixel-high window.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.filename);
            if (label != null && name.equals(label.getText().toString())) return list.getChildAt(i);
        }
        // The message lists everything visible, to show what was on screen instead.
        throw new AssertionError(name + " not in " + texts(activity));
    }

    /** Every text the activity's window shows, after laying out its lists. */
    private static List<String> texts(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // An exact 480 by 1600 measure followed by layout makes lists bind their rows, although
        // nothing is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        List<String> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View v, List<String> found) {
        // Views that are not VISIBLE are skipped along with all their children, so hidden error or
        // empty views contribute nothing.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so their labels and contents are collected.
        if (v instanceof TextView) found.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), found);
        }
    }

    private static File cloud(String path) {
        // Takes the first entry of the Engine's cloud directory, so this relies on it holding
        // exactly one entry, since listFiles promises no order. A missing directory makes
        // listFiles return null and this throw NullPointerException.
        return new File(RuntimeEnvironment.getApplication().getDir("default", 0), "syncus").toPath().resolve("cloud").toFile().listFiles()[0].toPath().resolve(path).toFile();
    }
}

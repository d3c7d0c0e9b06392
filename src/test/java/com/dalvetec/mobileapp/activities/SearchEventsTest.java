/*
 * Robolectric tests that drive MainActivity and SearchActivity through their views to check
 * toolbar search and the Recents feed of file events. Before each test, signIn signs in, seeds
 * three files into the engine's cloud with Engine.putFile, takes the MainActivity the sign-in
 * starts and waits for the root list to show them; tearDown resets the process so no account or
 * file carries over. Helpers find rows in the pathlist RecyclerView by the text of their filename
 * view. Most steps end in AppTestSupport.idleUntil polls. The exception is waitForSearch, which
 * advances the main looper and then sleeps so the background search can run.
 */
package com.dalvetec.mobileapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dalvetec.mobileapp.AppTestSupport;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.fragments.EventDetailFragment;
import com.dalvetec.mobileapp.fragments.FilesFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import syncus.Engine;

/** Search from the toolbar, and the Recents feed of what happened to the files. */
@RunWith(RobolectricTestRunner.class)
public class SearchEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        AppTestSupport.nameProcess(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AppTestSupport.signIn("search@example.invalid", "secret1");
        // Sign-in finishes by starting an activity, so this waits until one is queued before
        // nextStarted takes it as the MainActivity.
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Two names match "report", one in each folder and with different case. b.txt sits at the
        // root, where it shows beside docs and work.
        Engine.putFile("Files/docs/report.txt", "r1".getBytes(StandardCharsets.UTF_8));
        Engine.putFile("Files/work/Report_2.txt", "r2".getBytes(StandardCharsets.UTF_8));
        Engine.putFile("Files/b.txt", "bravo".getBytes(StandardCharsets.UTF_8));
        main = AppTestSupport.nextStarted(MainActivity.class);
        AppTestSupport.idleUntil(() -> texts(main, R.id.filename).contains("b.txt"));
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetProcessState();
    }

    /** The texts of a view id in the rows of the activity's list. */
    private static List<String> texts(Activity a, int id) {
        // Returns one string per row of pathlist, read from the view with this id in that row.
        return AppTestSupport.texts(a, R.id.pathlist, id);
    }

    private static View row(Activity a, String name) {
        return AppTestSupport.row(a, R.id.pathlist, R.id.filename, name);
    }

    /** Lets the search thread's delayed start come due. */
    private static void waitForSearch() throws Exception {
        // idleFor only moves Robolectric's fake clock for the main looper. The search itself runs
        // on another thread and needs real wall time, hence the sleep after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
    }

    /** Opens the row's action sheet (tagged as its list shows it) and taps one of its actions. */
    private static void act(androidx.fragment.app.FragmentActivity a, String name, String tag, int action) throws Exception {
        // Each row's fileaction button opens its action sheet. The sheet's tag depends on the
        // screen: "path_action" in a folder, "fragment_path_action" in search, "event_action" in
        // Recents.
        row(a, name).findViewById(R.id.fileaction).performClick();
        AppTestSupport.idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        a.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(action).performClick();
        // The condition holds at once, so this only idles for the work the tap posted.
        AppTestSupport.idleUntil(() -> true);
    }

    private void rename(String name, String to) throws Exception {
        // Rename is taken from the row's sheet; the dialog that follows holds rename_txt and is
        // confirmed with its positive button.
        act(main, name, "path_action", R.id.bottomsheetActionRename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.rename_txt)).setText(to);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rename is done once the list shows the new name.
        AppTestSupport.idleUntil(() -> texts(main, R.id.filename).contains(to));
    }

    private void openRecents() throws Exception {
        // Selecting the drawer's Recents item directly skips opening the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_recents));
        AppTestSupport.idleUntil(() -> true);
    }

    /**
     * Resolves a path inside the engine's cloud folder for the signed-in account. With one account
     * per test, the first entry under cloud is that account's folder, which SharesTest shows is
     * named by user id.
     */
    private static File cloud(String path) {
        return new File(RuntimeEnvironment.getApplication().getDir("default", 0), "syncus").toPath().resolve("cloud").toFile()
                .listFiles()[0].toPath().resolve(path).toFile();
    }

    @Test
    public void searchANameInTwoFoldersThenGoToAResultsFolder() throws Exception {
        // The toolbar's search item starts SearchActivity.
        shadowOf(main).clickMenuItem(R.id.search);
        SearchActivity search = AppTestSupport.nextStarted(SearchActivity.class);
        // search_src_text is the SearchView's text field. It appears only after the activity
        // inflates its menu, so the test waits for it.
        AppTestSupport.idleUntil(() -> search.getWindow().getDecorView().findViewById(androidx.preference.R.id.search_src_text) != null);
        EditText field = search.getWindow().getDecorView().findViewById(androidx.preference.R.id.search_src_text);

        // One character does not search, although three names hold an "r".
        field.setText("r");
        waitForSearch();
        AppTestSupport.idleUntil(() -> true);
        // After the wait, a one-character query still leaves the result list empty.
        assertEquals(List.of(), texts(search, R.id.filename));

        field.setText("report");
        waitForSearch();
        // Each result's fileattrib names its folder under Sync, in the order docs then work.
        AppTestSupport.idleUntil(() -> texts(search, R.id.fileattrib).equals(List.of("Sync -> docs", "Sync -> work")));
        // Matching ignores case: "report" also finds "Report_2.txt".
        assertEquals(List.of("report.txt", "Report_2.txt"), texts(search, R.id.filename));

        // The event action on a search result starts a MainActivity for that result's folder,
        // which here lists only Report_2.txt.
        act(search, "Report_2.txt", "fragment_path_action", R.id.bottomsheetActionEvent);
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        MainActivity folder = AppTestSupport.nextStarted(MainActivity.class);
        AppTestSupport.idleUntil(() -> texts(folder, R.id.filename).equals(List.of("Report_2.txt")));
    }

    @Test
    public void aFolderFromSearchOpensInTheOneMainScreenAndBackReturnsToItsList() throws Exception {
        shadowOf(main).clickMenuItem(R.id.search);
        SearchActivity search = AppTestSupport.nextStarted(SearchActivity.class);
        AppTestSupport.idleUntil(() -> search.getWindow().getDecorView().findViewById(androidx.preference.R.id.search_src_text) != null);
        ((EditText) search.getWindow().getDecorView().findViewById(androidx.preference.R.id.search_src_text)).setText("work");
        waitForSearch();
        AppTestSupport.idleUntil(() -> texts(search, R.id.filename).contains("work"));
        row(search, "work").performClick();
        // getNextStartedActivity takes the tapped folder's intent off the queue, so the test can
        // inspect it and deliver it by hand.
        Intent go = shadowOf(app).getNextStartedActivity();
        // Android hands it to the MainActivity under the search screen (onNewIntent) only with singleTask or
        // CLEAR_TOP|SINGLE_TOP; otherwise a second MainActivity opens on top of the first.
        int both = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertTrue(app.getPackageManager().getActivityInfo(go.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || (go.getFlags() & both) == both);
        // Robolectric does not route the intent itself, so it is delivered to the existing
        // MainActivity here, which then lists the work folder.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, go);
        AppTestSupport.idleUntil(() -> texts(main, R.id.filename).equals(List.of("Report_2.txt")));

        // Back leads to the root list, where docs shows. Opening docs then lists report.txt, so
        // navigation carries on from the same screen.
        main.onBackPressed();
        AppTestSupport.idleUntil(() -> texts(main, R.id.filename).contains("docs"));
        row(main, "docs").performClick();
        AppTestSupport.idleUntil(() -> texts(main, R.id.filename).equals(List.of("report.txt")));
    }

    @Test
    public void theFeedListsAnUploadAndARenameNewestFirst() throws Exception {
        // The floating button opens the list's sheet, tagged "filelist_action", whose Upload
        // action starts a picker for a result.
        main.findViewById(R.id.fab).performClick();
        AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("filelist_action") != null);
        main.getSupportFragmentManager().findFragmentByTag("filelist_action").getView().findViewById(R.id.bottomsheetActionUpload).performClick();
        AppTestSupport.idleUntil(() -> true);
        File picked = new File(app.getCacheDir(), "up.txt");
        Files.writeString(picked.toPath(), "uniform");
        // Answers that picker request with RESULT_OK and the Uri of a file written to the cache
        // directory.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        AppTestSupport.idleUntil(() -> texts(main, R.id.filename).contains("up.txt"));
        rename("up.txt", "done.txt");

        openRecents();
        // Recents shows the newest event first: the rename's row carries the new name, the
        // upload's row carries the name it had then.
        AppTestSupport.idleUntil(() -> texts(main, R.id.filename).equals(List.of("done.txt", "up.txt")));
        List<String> what = texts(main, R.id.fileattrib);
        assertTrue(what.toString(), what.get(0).startsWith("1 file renamed") && what.get(1).startsWith("1 file added"));
        // The renamed file in the cloud holds the uploaded bytes.
        assertEquals("uniform", Files.readString(cloud("Files/done.txt").toPath()));
    }

    @Test
    public void movingTwoSelectedFilesIsOneEventWhoseDetailListsBoth() throws Exception {
        // c.txt is added straight to the engine, so the fragment is refreshed to list it.
        Engine.putFile("Files/c.txt", "charlie".getBytes(StandardCharsets.UTF_8));
        ((FilesFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).refresh();
        AppTestSupport.idleUntil(() -> texts(main, R.id.filename).contains("c.txt"));
        // A long click starts multi-select on b.txt; a plain click then adds c.txt.
        row(main, "b.txt").performLongClick();
        row(main, "c.txt").performClick();
        main.getWindow().getDecorView().findViewById(R.id.multi_action_move).performClick();
        // The move picker lists folders in copytolist. Each tap opens a folder, so the test waits
        // for the next name before tapping it: Sync, then docs.
        for (String folder : List.of("Sync", "docs")) {
            AppTestSupport.idleUntil(() -> AppTestSupport.texts(main, R.id.copytolist, R.id.filename).contains(folder));
            AppTestSupport.row(main, R.id.copytolist, R.id.filename, folder).performClick();
        }
        AppTestSupport.idleUntil(() -> true);
        main.findViewById(R.id.copyhere).performClick();
        // The move is done when c.txt exists in the cloud under docs.
        AppTestSupport.idleUntil(() -> cloud("Files/docs/c.txt").exists());

        openRecents();
        AppTestSupport.idleUntil(() -> texts(main, R.id.fileattrib).size() == 1);
        // Both files make a single feed entry whose text starts "2 files ".
        assertTrue(texts(main, R.id.fileattrib).get(0), texts(main, R.id.fileattrib).get(0).startsWith("2 files "));
        ((RecyclerView) main.findViewById(R.id.pathlist)).findViewHolderForAdapterPosition(0).itemView.performClick();
        AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EventDetailFragment
                && texts(main, R.id.filename).equals(List.of("b.txt", "c.txt")));
    }

    @Test
    public void anEventsSheetStillOpensItsFolderAfterTheScreenTurnsWhileItChecks() throws Exception {
        // Renaming b.txt to c.txt gives Recents one entry, named c.txt.
        rename("b.txt", "c.txt");
        openRecents();
        AppTestSupport.idleUntil(() -> texts(main, R.id.filename).equals(List.of("c.txt")));
        row(main, "c.txt").findViewById(R.id.fileaction).performClick();
        AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("event_action") != null);
        // The tap and the recreation both happen while the engine is slow. The activity is
        // therefore rebuilt while the sheet's check is still running.
        AppTestSupport.whileTheEngineIsSlow(() -> {
            main.getSupportFragmentManager().findFragmentByTag("event_action").getView().findViewById(R.id.bottomsheetActionEvent).performClick();
            main.recreate();
        });
        // turned returns the activity that replaced the recreated one, and later steps use it.
        main = AppTestSupport.turned(main);
        AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("event_action") != null);
        // The sheet comes back after the rebuild. A second tap on its event action opens the
        // folder list holding c.txt.
        main.getSupportFragmentManager().findFragmentByTag("event_action").getView().findViewById(R.id.bottomsheetActionEvent).performClick();
        AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FilesFragment
                && texts(main, R.id.filename).contains("c.txt"));
    }

    @Test
    public void theEventOfADeletedFileSaysItIsGone() throws Exception {
        rename("b.txt", "c.txt");
        act(main, "c.txt", "path_action", R.id.bottomsheetActionDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Delete asks for confirmation; the file is gone once its row leaves the list.
        AppTestSupport.idleUntil(() -> !texts(main, R.id.filename).contains("c.txt"));

        openRecents();
        // The feed still lists the event under the file's last name, c.txt.
        AppTestSupport.idleUntil(() -> texts(main, R.id.filename).equals(List.of("c.txt")));
        row(main, "c.txt").performClick();
        // Tapping an event whose file no longer exists shows the single-file unavailable toast
        // naming it.
        assertEquals(main.getString(R.string.dialog_download_unavailable_single_msg, "c.txt"), ShadowToast.getTextOfLatestToast());
        assertTrue(!cloud("Files/c.txt").exists());
    }
}

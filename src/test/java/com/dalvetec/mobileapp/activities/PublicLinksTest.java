/*
 * Robolectric tests of the links list in the drawer, and of a public link opened by a visitor. The
 * @Before method signs in and keeps the MainActivity that sign-in starts. Helpers then play the
 * steps a user takes. linked makes a link through LinkActions and waits for the success toast. url
 * collects the copied URL through a LinkUrlCallback. open checks that a browsable VIEW intent for
 * that URL resolves to PubLinkActivity. engineLink asks the engine's linkget directly for the
 * link's record. Engine.putFile places files in the cloud and returns their sync id.
 */
package com.dalvetec.mobileapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvetec.mobileapp.AppTestSupport;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.callbacks.LinkUrlCallback;
import com.dalvetec.mobileapp.fragments.FilesFragment;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.LinkActions;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import syncus.Engine;

/** My links from the drawer, and a public link opened from its URL as a visitor. */
@RunWith(RobolectricTestRunner.class)
public class PublicLinksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        AppTestSupport.signIn("publinks@example.invalid", "secret8");
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        main = AppTestSupport.nextStarted(MainActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetProcessState();
    }

    /** An item with a link made as the action sheet makes it. */
    private WebPath linked(long syncid) throws Exception {
        // Waits until the latest toast is the success message naming the item, so the link exists
        // before the item is returned.
        WebPath item = new WebPath(NativeApi.getPathInfo(syncid));
        LinkActions.clickActMakeLink(main, item, true);
        String done = app.getString(R.string.feedback_link_create_success, item.getName());
        AppTestSupport.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        return item;
    }

    /**
     * Gives the folder a file was put in; for example, putFile("Files/zeta/inside.txt") returns
     * the file's id, and this returns zeta's id, so its folder can be linked.
     */
    private static long parent(long syncid) throws Exception {
        return new WebPath(NativeApi.getPathInfo(syncid)).getPid();
    }

    /** The URL the app copies for the item's link. */
    private String url(WebPath item) throws Exception {
        // A one-element array lets the callback lambda store the URL; the wait loops until the
        // callback has delivered a non-null value.
        String[] url = {null};
        LinkActions.clickActCopyLink(item, new LinkUrlCallback(main, u -> url[0] = u));
        AppTestSupport.idleUntil(() -> url[0] != null);
        return url[0];
    }

    private static List<String> rows(Activity a, int listId, int textId) {
        return AppTestSupport.texts(a, listId, textId);
    }

    private static View row(Activity a, int listId, int textId, String text) {
        return AppTestSupport.row(a, listId, textId, text);
    }

    /** The system delivers the link's URL to the activity that answers it. */
    private PubLinkActivity open(String url) {
        // The manifest must route this browsable VIEW intent to PubLinkActivity; buildActivity
        // alone would not check that, so resolveActivity is asserted first.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(PubLinkActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(PubLinkActivity.class, view).setup().get();
    }

    @Test
    public void myLinksAreListedSortedBothWaysAndAFolderLinkOpensThatFolder() throws Exception {
        linked(Engine.putFile("Files/alpha.txt", new byte[3]));
        // The pause gives the two links different creation times; in date order the later one,
        // zeta, comes first.
        Thread.sleep(5);
        linked(parent(Engine.putFile("Files/zeta/inside.txt", new byte[3])));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_links));
        AppTestSupport.idleUntil(() -> rows(main, R.id.linklist, R.id.linklist_title).equals(List.of("zeta", "alpha.txt")));
        // Newly made links show zero downloads in their summaries.
        assertEquals(List.of("0 downloads", "0 downloads"), rows(main, R.id.linklist, R.id.linklist_summary));

        // The sort menu reorders the list in place: by name alpha.txt comes before zeta, and by
        // date zeta is back on top.
        shadowOf(main).clickMenuItem(R.id.action_sort_name);
        assertEquals(List.of("alpha.txt", "zeta"), rows(main, R.id.linklist, R.id.linklist_title));
        shadowOf(main).clickMenuItem(R.id.action_sort_date);
        assertEquals(List.of("zeta", "alpha.txt"), rows(main, R.id.linklist, R.id.linklist_title));

        // Tapping the folder link opens that folder in a FilesFragment, where its one file is
        // listed.
        row(main, R.id.linklist, R.id.linklist_title, "zeta").performClick();
        AppTestSupport.idleUntil(() -> rows(main, R.id.pathlist, R.id.filename).equals(List.of("inside.txt")));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FilesFragment);
    }

    @Test
    public void aLinkUrlShowsTheFilesOpensASubfolderAndDownloadsAFile() throws Exception {
        long a = Engine.putFile("Files/shared/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        Engine.putFile("Files/shared/sub/b.txt", new byte[1]);
        WebPath folder = linked(parent(a));
        PubLinkActivity visitor = open(url(folder));
        // The visitor's list shows the linked folder's contents, the file and the subfolder,
        // without signing in.
        AppTestSupport.idleUntil(() -> rows(visitor, R.id.pathlist, R.id.filename).equals(List.of("a.txt", "sub")));

        row(visitor, R.id.pathlist, R.id.filename, "a.txt").performClick();
        // The download lands under the parent of the cache path's saveddir, in "publink/<sync id
        // of a>/a.txt".
        File got = new File(new File(NativeApi.getCachePath().getString("saveddir")).getParent(), "publink/" + a + "/a.txt");
        AppTestSupport.idleUntil(got::exists);
        assertEquals("alpha", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
        // The download is counted on the link of the folder that was shared, not on the file.
        assertEquals(1, engineLink(folder).getInt("download_count"));
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null); // the downloaded file opens
        // After saving, the app starts an activity to open the file, with the MIME type of a .txt
        // file.
        assertEquals("text/plain", shadowOf(app).getNextStartedActivity().getType());

        row(visitor, R.id.pathlist, R.id.filename, "sub").performClick();
        AppTestSupport.idleUntil(() -> rows(visitor, R.id.pathlist, R.id.filename).equals(List.of("b.txt")));
    }

    @Test
    public void aUrlWithoutItsKeyAsksForThePasswordAndAWrongOneIsRefused() throws Exception {
        WebPath file = linked(Engine.putFile("Files/secret.txt", new byte[2]));
        // Puts a password on the link through upstreamAPI, then waits until the engine's link
        // record holds it.
        NativeApi.upstreamAPI("linksetpassword", new JSONObject().put("sync_id", file.getSyncId()).put("___password", "s3cret"), null);
        AppTestSupport.idleUntil(() -> "s3cret".equals(engineLink(file).optString("___password")));
        String url = url(file);
        // Cutting the URL at its first '?' drops the query string, and without it the visitor's
        // screen asks for the password; a URL with no '?' would make substring throw here.
        url = url.substring(0, url.indexOf('?'));

        PubLinkActivity refused = open(url);
        password("wrong");
        SwipeRefreshLayout spinner = refused.findViewById(R.id.swipeContainer);
        // A wrong password leaves the list empty once the spinner has stopped.
        AppTestSupport.idleUntil(() -> !spinner.isRefreshing());
        assertEquals(List.of(), rows(refused, R.id.pathlist, R.id.filename));

        // A fresh visitor screen is opened for the second try, so the refused one's state plays no
        // part.
        PubLinkActivity accepted = open(url);
        password("s3cret");
        AppTestSupport.idleUntil(() -> rows(accepted, R.id.pathlist, R.id.filename).equals(List.of("secret.txt")));
    }

    /** The visitor types the link's password into the prompt. */
    private static void password(String text) {
        // The prompt must be the latest dialog, with the link-password title; the text goes into
        // the first child of its custom view.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_link_password),
                ((TextView) prompt.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((EditText) ((ViewGroup) prompt.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the button click run before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the engine holds for the item's link (linkget's cmdout). */
    private static JSONObject engineLink(WebPath item) {
        try {
            // callNative reports through the callback; only the message containing an "end" key is
            // kept, and its cmdout is returned.
            String[] end = {null};
            Engine.callNative(new JSONObject().put("action", "upstreamAPI").put("cmdname", "linkget")
                    .put("cmdin", new JSONObject().put("sync_id", item.getSyncId())).toString(), msg -> {
                        if (msg.contains("\"end\"")) end[0] = msg;
                        return 0;
                    });
            // If no such message came before callNative returned, parsing fails and the exception
            // is rethrown wrapped in IllegalStateException.
            return new JSONObject(end[0]).getJSONObject("cmdout");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

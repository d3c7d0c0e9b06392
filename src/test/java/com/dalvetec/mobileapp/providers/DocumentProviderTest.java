/*
 * Robolectric tests that use the app's documents provider through the ContentResolver and
 * DocumentsContract, as another app would. Before each test, an account is signed in with one
 * file, Files/docs/a.txt, and the ids of that file and its folder are kept. Calls that may block
 * run on a separate thread through fromOtherApp, while the test idles the main looper until they
 * finish. Results are checked in returned cursors and streams, and in the cloud folder the engine
 * keeps on disk.
 */
package com.dalvetec.mobileapp.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;


import com.dalvetec.mobileapp.AppTestSupport;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import syncus.Engine;

/** Another app (the system's file picker) reaches the cloud through the documents provider. */
@RunWith(RobolectricTestRunner.class)
public class DocumentProviderTest {
    /**
     * Every URI built below uses this authority, so the resolver can route it to the app's
     * provider.
     */
    private static final String AUTHORITY = "com.dalvetec.mobileapp.documents";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * docs is the id of the Files/docs folder and a the id of a.txt inside it, both set afresh
     * before each test.
     */
    private long docs, a;

    @Before
    public void signIn() throws Exception {
        AppTestSupport.signIn("docs@example.invalid", "secret1");
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        a = Engine.putFile("Files/docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        // The folder's id is read from the file's syncPid, its parent's id.
        docs = NativeApi.getPathInfo(a).getLong("syncPid");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetProcessState();
    }

    /** The other app's call, made on another thread as a binder call is, while the app's main looper runs. */
    private <T> T fromOtherApp(Callable<T> call) throws Exception {
        // FutureTask keeps the call's result, or its exception wrapped in ExecutionException, for
        // task.get() to return or rethrow.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Idling until the task finishes lets any work the call posts to the main looper run, so
        // the call cannot wait on a looper that never turns.
        AppTestSupport.idleUntil(task::isDone);
        return task.get();
    }

    private static Uri doc(long id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, String.valueOf(id));
    }

    private List<String> names(Uri uri) {
        List<String> names = new ArrayList<>();
        // A null projection gives the provider's default columns; getColumnIndexOrThrow fails if
        // the display name is absent, and try-with-resources closes the cursor.
        try (Cursor c = resolver.query(uri, null, null, null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)));
        }
        return names;
    }

    private static File cloud(String path) {
        // Resolves the path under the first entry listed in syncus/cloud; listFiles returns null
        // if that folder does not exist, and this line then throws.
        return new File(RuntimeEnvironment.getApplication().getDir("default", 0), "syncus/cloud").listFiles()[0].toPath().resolve(path).toFile();
    }

    @Test
    public void listTheRootsAndAFoldersChildren() throws Exception {
        try (Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, null, null)) {
            assertTrue(roots.moveToFirst());
            assertEquals(app.getString(R.string.app_name), roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_TITLE)));
            assertEquals("docs@example.invalid", roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_SUMMARY)));
            // The root's own document lists exactly two children, in this order.
            assertEquals(List.of("Files", "Vault"), names(DocumentsContract.buildChildDocumentsUri(AUTHORITY,
                    roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID)))));
        }
        Uri children = DocumentsContract.buildChildDocumentsUri(AUTHORITY, String.valueOf(docs));
        try (Cursor first = resolver.query(children, null, null, null)) {
            // The first query of a folder comes back flagged EXTRA_LOADING, and the children
            // appear in later queries, which the wait below repeats.
            assertTrue(first.getExtras().getBoolean(DocumentsContract.EXTRA_LOADING));
        }
        AppTestSupport.idleUntil(() -> names(children).equals(List.of("a.txt")));
    }

    @Test
    public void openADocumentAndFindItInRecents() throws Exception {
        byte[] read = fromOtherApp(() -> {
            try (InputStream in = resolver.openInputStream(doc(a))) {
                return in.readAllBytes();
            }
        });
        assertEquals("alpha", new String(read, StandardCharsets.UTF_8));
        // Opening a.txt is enough for it to be listed among the recent documents of the root with
        // id "root".
        assertEquals(List.of("a.txt"), names(DocumentsContract.buildRecentDocumentsUri(AUTHORITY, "root")));
    }

    @Test
    public void writingADocumentUploadsItWhenItIsClosed() throws Exception {
        AppTestSupport.nameProcess(app);
        fromOtherApp(() -> {
            // "wt" opens for writing with truncation; the upload is expected only after the stream
            // is closed at the end of the try.
            try (OutputStream out = resolver.openOutputStream(doc(a), "wt")) {
                out.write("changed".getBytes(StandardCharsets.UTF_8));
            }
            return null;
        });
        AppTestSupport.idleUntil(() -> {
            try {
                // Reading fails while the cloud file is missing, so an exception counts as not
                // uploaded yet and the wait polls again.
                return Files.readString(cloud("Files/docs/a.txt").toPath()).equals("changed");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void createADocumentThenDeleteIt() throws Exception {
        // createDocument returns the new document's URI, which the delete below takes.
        Uri made = fromOtherApp(() -> DocumentsContract.createDocument(resolver, doc(docs), "text/plain", "new.txt"));
        assertTrue(cloud("Files/docs/new.txt").isFile());
        assertTrue(fromOtherApp(() -> DocumentsContract.deleteDocument(resolver, made)));
        assertFalse(cloud("Files/docs/new.txt").exists());
    }

    @Test
    public void aFolderCreatedFromThePickerIsAFolder() throws Exception {
        // Asking for Document.MIME_TYPE_DIR must make a directory in the cloud, not an empty file.
        fromOtherApp(() -> DocumentsContract.createDocument(resolver, doc(docs), Document.MIME_TYPE_DIR, "sub"));
        assertTrue(cloud("Files/docs/sub").isDirectory());
    }

    @Test
    public void theNoBypassPasscodeRefusesToOpen() throws Exception {
        // commit writes synchronously, so the provider sees the setting before the open.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_app_security_nobypass_passcode", true).commit();
        try {
            fromOtherApp(() -> resolver.openInputStream(doc(a)));
            fail("opened");
        } catch (ExecutionException e) {
            // The provider's FileNotFoundException reaches the test wrapped in the FutureTask's
            // ExecutionException.
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
    }
}

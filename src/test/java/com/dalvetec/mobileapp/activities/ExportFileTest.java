/*
 * Plays another app asking for any openable file. The test signs in, puts files in place through
 * Engine, and starts the activity that resolves GET_CONTENT. It walks the vault and the files list
 * by clicking rows and menu items, then checks the returned content URI and the bytes behind it. A
 * second test starts the picker with no account and expects the sign-in screen instead of the
 * browser fragment.
 */
package com.dalvetec.mobileapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.mobileapp.AppTestSupport;
import com.dalvetec.mobileapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import syncus.Engine;

/** Another app asks for a file (GET_CONTENT) and gets one from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class ExportFileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ExportFileActivity picker;

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetProcessState();
    }

    /** The picker as the system starts it for another app's GET_CONTENT. */
    private ExportFileActivity startPicker() {
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        // Resolving through the package manager checks that the manifest routes GET_CONTENT to
        // this picker.
        ResolveInfo target = app.getPackageManager().resolveActivity(get, 0);
        assertEquals(ExportFileActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(ExportFileActivity.class, get).setup().get();
    }

    /**
     * Unlike AppTestSupport.row, this waits until the name shows, because the list fills after
     * loading. Each round lays it out again. Every row is cast as having a filename view.
     */
    private View row(String name) throws Exception {
        List<String> names = new ArrayList<>();
        AppTestSupport.idleUntil(() -> {
            names.clear();
            RecyclerView list = picker.findViewById(R.id.pathlist);
            list.measure(0, 0);
            list.layout(0, 0, 480, 1600);
            for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.filename)).getText().toString());
            return names.contains(name);
        });
        RecyclerView list = picker.findViewById(R.id.pathlist);
        // The list holds one name per attached child, in child order, so the name's index is also
        // the child's index.
        return list.getChildAt(names.indexOf(name));
    }

    @Test
    public void pickAFileForAnotherApp() throws Exception {
        AppTestSupport.signIn("export@example.invalid", "secret1");
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Drops the starts made by signing in, so that only the picker's own starts remain.
        shadowOf(app).clearNextStartedActivities();
        Engine.putFile("Files/docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        Engine.putFile("Vault/v.txt", "victor".getBytes(StandardCharsets.UTF_8));
        picker = startPicker();

        // The vault is visited first and must list v.txt before the picker returns to Files.
        shadowOf(picker).clickMenuItem(R.id.action_goto_vault);
        row("v.txt");
        shadowOf(picker).clickMenuItem(R.id.action_goto_files);
        // Clicking a folder row opens that folder, and clicking a file row picks that file and
        // ends the picker.
        row("docs").performClick();
        row("a.txt").performClick();
        AppTestSupport.idleUntil(picker::isFinishing);

        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The caller can read the URI only because the result grants read permission.
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("com.dalvetec.mobileapp.fileprovider", result.getData().getAuthority());
        // Reading through the content resolver proves that the URI serves the file's bytes,
        // "alpha".
        try (InputStream in = app.getContentResolver().openInputStream(result.getData())) {
            assertEquals("alpha", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Picking a file leaves the picker in the folder that held it.
        assertEquals("docs", picker.getCwd().getName());
    }

    @Test
    public void withoutAnAccountThePickerSendsTheUserToSignIn() {
        picker = startPicker();
        assertEquals(WebAuthInitialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // With no account the picker starts sign-in and never adds its fragment to the frame.
        assertEquals(null, picker.getSupportFragmentManager().findFragmentById(R.id.exportfile_frame));
    }
}

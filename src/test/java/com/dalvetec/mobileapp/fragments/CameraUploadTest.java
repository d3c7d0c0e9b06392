/*
 * Robolectric tests of camera upload. Each test signs in, opens Settings and then Camera upload in
 * MainActivity, and turns the feature on through its dialog. Photos are faked by writing JPEGs and
 * inserting rows into an in-memory MediaStore provider, and a battery-charging broadcast starts
 * the upload worker. Results come from the Engine's cloud folder on disk, the engine's status
 * counters, notification id 1 and the settings status row. Setup order matters: the provider and
 * Wi-Fi are in place before sign-in, and openSettings must run before enable, which uses main and
 * settings.
 */
package com.dalvetec.mobileapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dalvetec.mobileapp.AppTestSupport;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.services.BackgroundCameraUploadWorker;
import com.dalvetec.mobileapp.services.UploadIntentService;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;

import syncus.Engine;

/** Camera upload, from Settings → Camera upload: the switch and its dialog, and the worker that uploads the camera's photos. */
@RunWith(RobolectricTestRunner.class)
public class CameraUploadTest {
    /**
     * The same address signs in and is given a plan through Engine.setPlan, so the plan applies to
     * the signed-in user.
     */
    private static final String EMAIL = "camera@example.invalid";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Seconds since the epoch, fixed when the test instance is created. old.jpg at now - 86400 is
     * one day earlier, while now + 60 and now + 120 are one and two minutes later.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private MainActivity main;
    /**
     * Both are set by openSettings and stay null until it runs; a second visit replaces settings
     * with a new instance.
     */
    private ImageSettingsFragment settings;

    @Before
    public void signIn() throws Exception {
        AppTestSupport.nameProcess(app);
        // Registering under MediaStore.AUTHORITY routes the app's MediaStore queries and this
        // class's inserts to the in-memory table.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Wi-Fi is the starting network; the Wi-Fi-only test switches to mobile to see photos held
        // back.
        network(ConnectivityManager.TYPE_WIFI);
        AppTestSupport.signIn(EMAIL, "secret1");
        // peekNextStartedActivity leaves the MainActivity start in place for openSettings to take.
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    @After
    public void tearDown() throws Exception {
        // Puts the service's continue flag back to true before the general reset, so the next test
        // starts with it set.
        UploadIntentService.setShouldContinue(true);
        AppTestSupport.resetProcessState();
    }

    /** The drawer's Settings, then its Camera upload row. */
    private void openSettings() throws Exception {
        main = AppTestSupport.nextStarted(MainActivity.class);
        // Calls the drawer's handler directly with the Settings item instead of opening the
        // drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings));
        AppTestSupport.idleUntil(() -> current() instanceof SettingsFragment);
        ((SettingsFragment) current()).findPreference(SettingsFragment.PREF_CAMERAUPLOAD_SETTINGS).performClick();
        AppTestSupport.idleUntil(() -> current() instanceof ImageSettingsFragment);
        // The fragment is kept, so later steps work on this instance until a second visit replaces
        // it.
        settings = (ImageSettingsFragment) current();
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentByTag("current_fragment");
    }

    /** Turns camera upload on and answers its dialog with one of the buttons. */
    private void enable(int button) throws Exception {
        // Clicking the switch opens a dialog tagged dlgcameraupload; the button picks uploading
        // new photos or all photos.
        settings.findPreference(ImageSettingsFragment.PREF_CAMERAUPLOAD_FIELD).performClick();
        AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dlgcameraupload") != null);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dlgcameraupload")).getDialog().findViewById(button).performClick();
        // The ready toast is what marks the feature as on.
        AppTestSupport.idleUntil(() -> app.getString(R.string.feedback_cameraupload_ready).equals(ShadowToast.getTextOfLatestToast()));
        texts(settings.getListView(), R.id.pref_camup_status_progress_label); // the screen is drawn: the status row shows
    }

    /** A photo the camera took: a JPEG on disk and the row the media scanner records for it. */
    private void photo(String name, long taken) throws Exception {
        // A 16 by 16 black RGB image written by ImageIO gives a real, decodable JPEG file.
        File f = new File(app.getExternalFilesDir("DCIM"), name);
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", f);
        ContentValues v = new ContentValues();
        // These are the columns MediaProvider's table defines. taken is in seconds, the unit
        // MediaStore uses for its date columns.
        v.put(MediaStore.MediaColumns.DATA, f.getPath());
        v.put(MediaStore.MediaColumns.DATE_ADDED, taken);
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, taken);
        v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.MediaColumns.TITLE, name);
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
    }

    /** The device is plugged in: the power receiver starts the worker. */
    private void charge() {
        // Robolectric delivers the broadcast when the main looper runs, so callers follow it with
        // idleUntil.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the type varies. The shadow merely changes what getActiveNetworkInfo returns and
        // broadcasts nothing, which is why the Wi-Fi test sends CONNECTIVITY_ACTION itself.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static long taken(int year, int month) {
        // GregorianCalendar counts months from zero, so Calendar.MARCH is 2. The 15th at noon in
        // the default time zone keeps the month unchanged in any zone, and dividing by 1000 gives
        // seconds.
        return new GregorianCalendar(year, month, 15, 12, 0).getTimeInMillis() / 1000;
    }

    private static File cloud(String path) {
        // Uses the first entry of the cloud directory, so it relies on that directory holding
        // exactly one entry, since listFiles gives no order.
        return new File(RuntimeEnvironment.getApplication().getDir("default", 0), "syncus/cloud").listFiles()[0].toPath().resolve(path).toFile();
    }

    private static List<String> names(String folder) {
        String[] n = cloud(folder).list();
        // A missing folder makes list() return null, which becomes an empty list.
        List<String> l = new ArrayList<>(n == null ? List.of() : Arrays.asList(n));
        // Natural String order makes comparisons independent of listing order: "a (1).jpg" sorts
        // before "a.jpg" because a space (32) comes before '.' (46).
        l.sort(null);
        return l;
    }

    /** The texts of the views with this id in a laid-out list. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> t = new ArrayList<>();
        // The list may not exist yet, for example before the folder picker appears, and then no
        // texts are returned.
        if (list == null) return t;
        // measure(0, 0) passes UNSPECIFIED specs; the 480 by 2400 layout then makes the
        // RecyclerView bind its rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2400);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView v = list.getChildAt(i).findViewById(id);
            if (v != null) t.add(v.getText().toString());
        }
        return t;
    }

    /** The engine's camera-upload counters. */
    private static int status(String key) {
        try {
            return NativeApi.autoUploadgetStatus().getInt(key);
        } catch (JSONException e) {
            // The checked JSONException becomes an AssertionError, so status() can be called
            // inside idleUntil lambdas.
            throw new AssertionError(e);
        }
    }

    private String notificationText() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // Returns "" when no notification with that id exists, so equality checks fail quietly
        // instead of throwing.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private boolean workerRan() {
        try {
            // Work is tagged with the worker's class name. get() blocks on the future, and any
            // SUCCEEDED run counts, so once true the result stays true for the test.
            for (WorkInfo w : WorkManager.getInstance(app).getWorkInfosByTag(BackgroundCameraUploadWorker.class.getName()).get()) {
                if (w.getState() == WorkInfo.State.SUCCEEDED) return true;
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void onlyNewPhotosAreUploadedIntoTheCameraFolder() throws Exception {
        openSettings();
        // Recorded a day before "upload new" is chosen, so it must stay behind.
        photo("old.jpg", now - 86400);
        enable(R.id.dialog_camupload_uploadnew);
        // Literal English text, so this check depends on the default locale's resources.
        assertTrue(String.valueOf(settings.findPreference(ImageSettingsFragment.PREF_CAMERAUPLOAD_MODE_FIELD).getSummary()).startsWith("Photos taken since"));
        photo("a.jpg", now + 60);
        photo("b.jpg", now + 120);
        charge();
        // Waiting for the done notification as well as the files means the worker has finished,
        // not merely uploaded.
        AppTestSupport.idleUntil(() -> names("Files/Camera Upload").size() == 2
                && app.getString(R.string.feedback_cameraupload_done).equals(notificationText()));
        assertEquals(List.of("a.jpg", "b.jpg"), names("Files/Camera Upload"));
        // The uploaded file's time must equal the recorded date in milliseconds, (now + 60) *
        // 1000, and not the moment photo() wrote the JPEG to disk.
        assertEquals((now + 60) * 1000, cloud("Files/Camera Upload/a.jpg").lastModified());
        assertEquals(0, status("batch_files_todo"));
    }

    @Test
    public void uploadAllTakesOlderPhotosAndOrganizeSortsThemIntoMonthFolders() throws Exception {
        openSettings();
        // Both photos are taken before enabling, so only "upload all" picks them up.
        photo("march.jpg", taken(2021, Calendar.MARCH));
        photo("april.jpg", taken(2021, Calendar.APRIL));
        enable(R.id.dialog_camupload_uploadall);
        AppTestSupport.idleUntil(() -> names("Files/Camera Upload").equals(List.of("april.jpg", "march.jpg")));

        // Turning organize on asks first, and the positive button confirms.
        settings.findPreference(ImageSettingsFragment.PREF_CAMERAUPLOAD_ORGANIZE).performClick(); // asks first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Month folders are named year-month, so the March photo goes to 2021-03.
        AppTestSupport.idleUntil(() -> names("Files/Camera Upload").equals(List.of("2021-03", "2021-04")));
        assertEquals(List.of("march.jpg"), names("Files/Camera Upload/2021-03"));
        assertEquals(List.of("april.jpg"), names("Files/Camera Upload/2021-04"));

        photo("may.jpg", taken(2021, Calendar.MAY)); // organized: a new photo goes straight into its month
        charge();
        AppTestSupport.idleUntil(() -> names("Files/Camera Upload/2021-05").equals(List.of("may.jpg")));

        // Organize is on at this point, so this click turns it off.
        settings.findPreference(ImageSettingsFragment.PREF_CAMERAUPLOAD_ORGANIZE).performClick(); // off: back into one folder
        AppTestSupport.idleUntil(() -> names("Files/Camera Upload").equals(List.of("april.jpg", "march.jpg", "may.jpg")));
    }

    @Test
    public void unorganizeLeavesAFolderThatOnlyContainsAMonthInItsName() throws Exception {
        // "2021-03 Trip" starts with a month but is not exactly a month folder name; "2021-04" is
        // one.
        Engine.putFile("Files/Camera Upload/2021-03 Trip/x.jpg", new byte[] {1});
        Engine.putFile("Files/Camera Upload/2021-04/a.jpg", new byte[] {2});
        openSettings();
        enable(R.id.dialog_camupload_uploadnew);
        settings.findPreference(ImageSettingsFragment.PREF_CAMERAUPLOAD_ORGANIZE).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // no: back into one folder
        AppTestSupport.idleUntil(() -> names("Files/Camera Upload").contains("a.jpg")); // by name, 2021-04 comes after 2021-03 Trip
        // Checked only once a.jpg has arrived, which by the name order noted above means the Trip
        // folder was already passed over.
        assertFalse(names("Files/Camera Upload").contains("x.jpg"));
        assertTrue(cloud("Files/Camera Upload/2021-03 Trip/x.jpg").exists());
    }

    @Test
    public void wifiOnlyHoldsPhotosBackUntilWifiConnects() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        openSettings();
        enable(R.id.dialog_camupload_uploadnew);
        photo("a.jpg", now + 60);
        charge();
        // The status row reads "0 / 1": none uploaded of one waiting.
        AppTestSupport.idleUntil(() -> texts(settings.getListView(), R.id.pref_camup_status_progress_label).equals(List.of("0 / 1")));
        assertEquals(1, status("batch_files_todo"));
        assertEquals(List.of(), names("Files/Camera Upload"));

        network(ConnectivityManager.TYPE_WIFI);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Changing the shadow alone notifies no one, so CONNECTIVITY_ACTION is broadcast carrying
        // the new network info under EXTRA_NETWORK_INFO.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
        AppTestSupport.idleUntil(() -> names("Files/Camera Upload").equals(List.of("a.jpg")));
    }

    @Test
    public void onASecondVisitOnlyThatScreensSwitchesCount() throws Exception {
        // On mobile, a photo uploads only if the Wi-Fi-only switch on the second screen takes
        // effect.
        network(ConnectivityManager.TYPE_MOBILE);
        openSettings();
        enable(R.id.dialog_camupload_uploadnew);
        main.getOnBackPressedDispatcher().onBackPressed(); // leave the screen, and come back to it
        AppTestSupport.idleUntil(() -> current() instanceof SettingsFragment);
        ((SettingsFragment) current()).findPreference(SettingsFragment.PREF_CAMERAUPLOAD_SETTINGS).performClick();
        // The added check current() != settings waits for a new fragment instance, so the switch
        // below acts on the second screen and not the first.
        AppTestSupport.idleUntil(() -> current() instanceof ImageSettingsFragment && current() != settings);
        settings = (ImageSettingsFragment) current();
        settings.findPreference(ImageSettingsFragment.PREF_CAMERAUPLOAD_WIFI_FIELD).performClick(); // Wi-Fi only: off
        photo("a.jpg", now + 60);
        charge();
        // The upload over mobile shows that the new screen's switch took effect.
        AppTestSupport.idleUntil(() -> names("Files/Camera Upload").equals(List.of("a.jpg")));

        settings.findPreference(ImageSettingsFragment.PREF_CAMERAUPLOAD_FIELD).performClick(); // camera upload: off
        AppTestSupport.idleUntil(() -> true);
        assertEquals(app.getString(R.string.feedback_cameraupload_disabled), notificationText());
    }

    @Test
    public void anotherFolderNameMovesTheTarget() throws Exception {
        // Photos exists and holds a file, so the folder picker can list it and show its contents.
        Engine.putFile("Files/Photos/notes.txt", new byte[] {1});
        // Setting the plan before opening settings means the folder-name preference is offered
        // when the screen is built.
        Engine.setPlan(EMAIL, 2); // a paid plan may choose the folder
        openSettings();
        enable(R.id.dialog_camupload_uploadnew);
        settings.findPreference(ImageSettingsFragment.PREF_CAMERAUPLOAD_FOLDERNAME).performClick();
        AppTestSupport.idleUntil(() -> texts(main.findViewById(R.id.copytolist), R.id.filename).contains("Photos"));
        RecyclerView list = main.findViewById(R.id.copytolist);
        // Clicks every row named Photos. It assumes each row has a filename view, since a row
        // without one would throw.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.filename)).getText().toString().equals("Photos")) list.getChildAt(i).performClick();
        }
        // Seeing notes.txt in the list means the picker has moved into Photos and not merely drawn
        // the folder list.
        AppTestSupport.idleUntil(() -> current() instanceof ChooseCameraUploadFragment && ((ChooseCameraUploadFragment) current()).getView() != null
                && texts(main.findViewById(R.id.copytolist), R.id.filename).contains("notes.txt"));
        // Confirms the folder currently shown, Photos, as the new target.
        main.findViewById(R.id.copyhere).performClick();
        // Returns to the same settings instance, so its preferences can be read directly.
        AppTestSupport.idleUntil(() -> current() == settings);
        assertEquals("Photos", settings.findPreference(ImageSettingsFragment.PREF_CAMERAUPLOAD_FOLDERNAME).getSummary());

        photo("a.jpg", now + 60);
        charge();
        // The new photo lands beside notes.txt, and the default folder gets nothing.
        AppTestSupport.idleUntil(() -> names("Files/Photos").equals(List.of("a.jpg", "notes.txt")));
        assertFalse(cloud("Files/Camera Upload/a.jpg").exists());
    }

    @Test
    public void disablingStopsCameraUpload() throws Exception {
        openSettings();
        enable(R.id.dialog_camupload_uploadnew);
        // The feature is on at this point, so this click turns it off without a dialog.
        settings.findPreference(ImageSettingsFragment.PREF_CAMERAUPLOAD_FIELD).performClick();
        AppTestSupport.idleUntil(() -> true);
        assertEquals(app.getString(R.string.feedback_cameraupload_disabled), notificationText());
        assertFalse(settings.findPreference(ImageSettingsFragment.PREF_CAMERAUPLOAD_STATUS_ROW).isVisible());

        photo("a.jpg", now + 60);
        charge();
        // The worker still runs on charge; waiting for its success ends the test once it has
        // looked and uploaded nothing.
        AppTestSupport.idleUntil(this::workerRan);
        assertEquals(0, status("batch_files_todo"));
        assertEquals(List.of(), names("Files/Camera Upload"));
    }

    @Test
    public void aPhotoGoneBeforeItsUploadIsAnErrorAndATakenNameGetsANumber() throws Exception {
        // A file already named a.jpg forces the new upload to take another name.
        Engine.putFile("Files/Camera Upload/a.jpg", new byte[] {1});
        openSettings();
        enable(R.id.dialog_camupload_uploadnew);
        photo("a.jpg", now + 60);
        photo("gone.jpg", now + 120);
        // Only the JPEG is deleted; its MediaStore row stays, so the worker finds a record with no
        // file behind it.
        assertTrue(new File(app.getExternalFilesDir("DCIM"), "gone.jpg").delete());
        charge();
        AppTestSupport.idleUntil(() -> status("batch_files_err") == 1);
        // The existing a.jpg is kept and the new photo becomes "a (1).jpg".
        assertEquals(List.of("a (1).jpg", "a.jpg"), names("Files/Camera Upload"));
        assertEquals(0, status("batch_files_todo"));
    }

    /** The system's media provider: the rows the media scanner records, answered to MediaStore queries. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Created in onCreate and held for the provider's lifetime.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database. The column names are the
            // ones the MediaStore constants in photo() stand for, such as "_data" for
            // MediaColumns.DATA.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER, date_modified INTEGER,"
                    + " media_type INTEGER, mime_type TEXT, title TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The URI is ignored and every query reads the files table; projection, selection and
            // sort are passed through, so the app's own filters run as SQL.
            return db.query("files", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the insert URI; if SQLiteDatabase.insert fails it
            // returns -1, and that value is appended.
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Rows are never removed or changed. Delete and update report 0 rows, so a photo's row
            // stays even after its file is deleted, which the gone.jpg test relies on.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

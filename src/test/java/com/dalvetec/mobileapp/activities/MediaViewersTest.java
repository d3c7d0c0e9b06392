/*
 * Exercises the app's media viewers through Robolectric: thumbnails in the file list, the photo
 * gallery grid, the ImageDetailActivity pager, rotation in ImageEditActivity with its upload, and
 * PdfViewerActivity for a good, a missing and a damaged PDF. Tests build their own PNGs with
 * ImageIO and a PDF with PDFBox and put them into Engine. They then drive activities, dialogs and
 * services and read the outcome back through NativeApi paths, the engine's download URL or the
 * views. Each test signs in with its own account where it needs one, and tearDown resets process
 * state afterward.
 */
package com.dalvetec.mobileapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvetec.mobileapp.AppTestSupport;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.ThumbnailManager.ThumbnailManager;
import com.dalvetec.mobileapp.adapters.ImagePagerAdapter;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.fragments.dialogs.DialogDownloadFragment;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.services.NewBackgroundUpload;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import syncus.Engine;

@RunWith(RobolectricTestRunner.class)
public class MediaViewersTest {
    /**
     * The Robolectric application; its shadow records the activities and services the app starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetProcessState();
    }

    /**
     * The tests that use this put their files afterward and open a viewer or dialog themselves
     * instead of waiting for the list.
     */
    private MainActivity signIn(String email) throws Exception {
        AppTestSupport.signIn(email, "secret5");
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return AppTestSupport.nextStarted(MainActivity.class);
    }

    /**
     * Encodes an all-black RGB image of the given size as PNG bytes; only the width and height
     * matter to the tests.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The image the engine now holds for a sync id, fetched as the app downloads it. */
    private static BufferedImage stored(long syncid) throws Exception {
        // The URL comes from NativeApi and is read with ImageIO. ImageIO.read returns null for
        // bytes that are not an image, so callers then fail with a NullPointerException, which the
        // rotation test's retry catches.
        return ImageIO.read(new URL(NativeApi.fileproviderDownloadURL(syncid).getString("downloadurl") + "&wholefile=1"));
    }

    /** The image viewer on the folder of the given file, as the file list opens it. */
    private ImageDetailActivity openViewer(long syncid) throws Exception {
        // Only the pid of the file's folder goes to the viewer, together with EXTRA_WHERE; setup
        // runs the activity up to resumed.
        long pid = new WebPath(NativeApi.getPathInfo(syncid)).getPid();
        return Robolectric.buildActivity(ImageDetailActivity.class, new Intent(app, ImageDetailActivity.class)
                .putExtra(ImageDetailActivity.EXTRA_PID, pid).putExtra(ImageDetailActivity.EXTRA_WHERE, 32)).setup().get();
    }

    private static boolean shown(ImageDetailActivity viewer) {
        // A page counts as shown once the adapter has a current fragment and that page's progress
        // view is gone.
        Fragment page = ((ImagePagerAdapter) ((ViewPager) viewer.findViewById(R.id.imagePager)).getAdapter()).getmCurrentFragment();
        return page != null && page.getView().findViewById(R.id.progress).getVisibility() == View.GONE;
    }

    @Test
    public void theFileListShowsAStoredImagesThumbnail() throws Exception {
        AppTestSupport.signIn("thumbs@example.invalid", "secret5");
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The source is 400×300 pixels.
        long id = Engine.putFile("Files/a.png", png(400, 300));
        MainActivity main = AppTestSupport.nextStarted(MainActivity.class);

        // a row that shows its thumbnail gets 4 dp above and below the picture; a type icon gets none
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(main, R.id.pathlist, R.id.filename).contains("a.png")
                && AppTestSupport.row(main, R.id.pathlist, R.id.filename, "a.png").findViewById(R.id.fileicon).getPaddingTop() == 4);
        // WebPath's thumb1 URL is read as a local file path.
        BufferedImage thumb = ImageIO.read(new File(new WebPath(NativeApi.getPathInfo(id)).getThumb1FileUrl()));
        // Width 180 keeps the aspect ratio: 300 × 180 / 400 = 135 for the height.
        assertEquals(180, thumb.getWidth());
        assertEquals(135, thumb.getHeight());
    }

    @Test
    public void theGalleryShowsTheFolderImagesWithThumbnailsAndSwitchesBackToTheList() throws Exception {
        AppTestSupport.signIn("gallery@example.invalid", "secret5");
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // n.png sits in a subfolder and c.txt is not an image, so the root's grid must show a.png
        // alone.
        Engine.putFile("Files/docs/n.png", png(40, 30));
        Engine.putFile("Files/a.png", png(400, 300));
        Engine.putFile("Files/c.txt", new byte[1]);
        MainActivity main = AppTestSupport.nextStarted(MainActivity.class);
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(main, R.id.pathlist, R.id.filename).contains("c.txt"));

        shadowOf(main).clickMenuItem(R.id.action_photogallery_open);
        // A drawable set on the grid cell means its thumbnail has loaded, not merely that the cell
        // exists.
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(main, R.id.gridlist, R.id.filename).equals(List.of("a.png"))
                && ((ImageView) AppTestSupport.row(main, R.id.gridlist, R.id.filename, "a.png").findViewById(R.id.item_img)).getDrawable() != null);
        shadowOf(main).clickMenuItem(R.id.action_filelist_open);
        // Back in the list, the order is docs, then a.png and c.txt.
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(main, R.id.pathlist, R.id.filename).equals(List.of("docs", "a.png", "c.txt")));
    }

    @Test
    public void theViewerShowsTheFolderImagesFromTheTappedOne() throws Exception {
        AppTestSupport.signIn("viewer@example.invalid", "secret5");
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Engine.putFile("Files/docs/n.txt", new byte[1]);
        long a = Engine.putFile("Files/a.png", png(400, 300));
        Engine.putFile("Files/b.png", png(300, 400));
        Engine.putFile("Files/c.txt", new byte[1]);
        MainActivity main = AppTestSupport.nextStarted(MainActivity.class);
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(main, R.id.pathlist, R.id.filename).contains("c.txt"));
        // Tapping b.png starts the viewer on that image, so the title reads b.png even though
        // a.png is page 0.
        AppTestSupport.row(main, R.id.pathlist, R.id.filename, "b.png").performClick();
        ImageDetailActivity viewer = AppTestSupport.nextStarted(ImageDetailActivity.class);

        assertEquals("b.png", viewer.getTitle().toString());
        // Two pages: the pager holds only the two images, not the subfolder or the text file.
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.imagePager)).getAdapter().getCount());
        AppTestSupport.idleUntil(() -> shown(viewer));
        ((ViewPager) viewer.findViewById(R.id.imagePager)).setCurrentItem(0);
        assertEquals("a.png", viewer.getTitle().toString());
        AppTestSupport.idleUntil(() -> shown(viewer));
        // Once a.png has been shown, its thumb2 file exists on disk.
        assertTrue(new File(new WebPath(NativeApi.getPathInfo(a)).getThumb2FileUrl()).exists());

        // the shown image's action sheet
        shadowOf(viewer).clickMenuItem(R.id.action_image_actions);
        AppTestSupport.idleUntil(() -> viewer.getSupportFragmentManager().findFragmentByTag("path_action") != null);
        View sheet = viewer.getSupportFragmentManager().findFragmentByTag("path_action").getView();
        assertEquals("a.png", ((TextView) sheet.findViewById(R.id.filename)).getText().toString());
    }

    @Test
    public void rotatingAndSavingUploadsTheRotatedImage() throws Exception {
        signIn("editor@example.invalid");
        long id = Engine.putFile("Files/pics/a.png", png(400, 300));
        ImageDetailActivity viewer = openViewer(id);
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        ImageEditActivity editor = AppTestSupport.nextStarted(ImageEditActivity.class);
        // Menu actions are used only after the editor's image view has a drawable.
        AppTestSupport.idleUntil(() -> ((ImageView) editor.findViewById(R.id.imageEdit)).getDrawable() != null);

        shadowOf(editor).clickMenuItem(R.id.action_rotate);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(editor::isFinishing);
        // The editor hands the upload to NewBackgroundUpload; Robolectric does not run started
        // services, so it is built from the recorded intent and started by hand.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(NewBackgroundUpload.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(NewBackgroundUpload.class, upload).create().startCommand(0, 1);
        // Until the upload is done, stored may throw or read the old image, and any exception
        // counts as not yet. A quarter turn swaps the sides: 400×300 becomes 300 wide and 400
        // high.
        AppTestSupport.idleUntil(() -> {
            try {
                return stored(id).getWidth() == 300;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(400, stored(id).getHeight());
    }

    @Test
    public void aDownloadedPdfOpensWithItsPagesRendered() throws Exception {
        MainActivity main = signIn("pdf@example.invalid");
        // A blank two-page PDF is written to memory.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        long id = Engine.putFile("Files/docs/two.pdf", pdf.toByteArray());
        // The download dialog with ONCOMPLETE_OPEN fetches the file and then opens it, here in
        // PdfViewerActivity.
        DialogDownloadFragment.newInstance(new WebPath(NativeApi.getPathInfo(id)), DownloadCompleteAction.ONCOMPLETE_OPEN)
                .show(main.getSupportFragmentManager(), "dlgdownload");
        AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        PdfViewerActivity viewer = AppTestSupport.nextStarted(PdfViewerActivity.class);
        ViewPager pager = viewer.findViewById(R.id.pdfPager);
        AppTestSupport.idleUntil(() -> pager.getAdapter() != null);
        // One pager page per PDF page. With ViewPager's default offscreen limit of one, both page
        // fragments exist, so each must hold a rendered image.
        assertEquals(2, pager.getAdapter().getCount());
        List<Fragment> pages = viewer.getSupportFragmentManager().getFragments();
        assertEquals(2, pages.size());
        for (Fragment page : pages) {
            assertNotNull(((ImageView) page.getView().findViewById(R.id.pdfPageImage)).getDrawable());
        }
    }

    @Test
    public void aMissingOrDamagedPdfShowsThePageError() throws Exception {
        File damaged = new File(app.getCacheDir(), "damaged.pdf");
        // The damaged file exists but holds plain text.
        Files.write(damaged.toPath(), "not a pdf".getBytes("UTF-8"));
        // A path with no file and a file that is not a PDF go through the same checks.
        for (File file : new File[] {new File(app.getCacheDir(), "missing.pdf"), damaged}) {
            PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, new Intent(app, PdfViewerActivity.class)
                    .putExtra(PdfViewerActivity.EXTRA_PATH, file.getPath())).setup().get();
            ViewPager pager = viewer.findViewById(R.id.pdfPager);
            AppTestSupport.idleUntil(() -> pager.getAdapter() != null);
            // Either way the pager has a single page, whose error view is visible and shows
            // error_pdf_page_load.
            assertEquals(1, pager.getAdapter().getCount());
            TextView error = viewer.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.pdfPageError);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(viewer.getString(R.string.error_pdf_page_load), error.getText().toString());
        }
    }
}

/*
 * Builds a JPEG thumbnail for a file and returns the path of a temporary file holding it, or an
 * empty string when none was made. make picks one of three routes by asking FileUtils whether the
 * path suits a video, an image or a document, checked in that order. The image route reads the
 * EXIF orientation, decodes a subsampled bitmap sized by calculateInSampleSize, then crops or
 * scales it and rotates it upright. The PDF route renders the first page with PDFBox and stretches
 * it to the requested size. The video route takes a frame from the platform and scales it to 200
 * by 200.
 */
package com.dalvetec.mobileapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.SyncApplication;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Thumbnail {
    /**
     * The video check runs first, so a path that FileUtils accepts as both video and image takes
     * the video route. Any Exception thrown by a route is logged and turned into an empty string,
     * so the caller tests one kind of result.
     */
    public static String make(String filePath, int dimensionX, int dimensionY, Boolean crop, int desiredQuality) {
        String result;
        try {
            if (FileUtils.canAttemptVideoThumb(filePath)) {
                result = makeFromVideo(filePath, desiredQuality);
                return result;

            } else if (FileUtils.canAttemptImageThumb(filePath)) {
                result = makeFromImg(filePath, dimensionX, dimensionY, crop, desiredQuality);
                if (result == null || result.isEmpty()) {
                    result = "";
                }
                return result;
            } else if (FileUtils.canAttemptDocumentThumb(filePath)) {
                result = makeFromPDF(filePath, desiredQuality, dimensionX, dimensionY);
                return result;
            } else {
                SyncApplication.log("Sync.com",
                        "File format is not supported for thumbnail:" + filePath);
                return "";
            }

        } catch (Exception ex) {
            SyncApplication.log("Sync.com","thumbnail create failed for: ",  ex);
            return "";
        }
    }

    public static String makeFromPDF(String filePath, int desiredQuality, int dimensionX, int dimensionY) throws FileNotFoundException {
        // PDFBox on Android needs its resources loaded from an app context before a document is
        // parsed, so init runs on every call and this method needs no separate setup.
        PDFBoxResourceLoader.init(NativeApi.getContext());
        Bitmap fullPageBitmap = null;
        PDDocument document = null;
        FileInputStream inputStream = null;

        try {
            // Load the PDF
            File file = new File(filePath);
            inputStream = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
            document = PDDocument.load(inputStream);

            // Get the first page (index 0)
            PDFRenderer renderer = new PDFRenderer(document);
            // An empty document gives an empty string, and the finally block below still closes
            // the input stream.
            int pageCount = document.getNumberOfPages();
            if (pageCount == 0) {
                return ""; // No pages found
            }

            // Render the first page as a full bitmap
            float scale = 0.75f; //quality
            // The scale multiplies the page size in points, so a 612 by 792 point page renders at
            // 459 by 594 pixels before it is resized.
            fullPageBitmap = renderer.renderImage(0, scale);

            // Create an empty bitmap of the output size
            Bitmap squareBitmap = Bitmap.createBitmap(dimensionX, dimensionY, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(squareBitmap);

            // Stretch the page to the output size and draw it at the top-left corner
            Bitmap resizedPageBitmap = Bitmap.createScaledBitmap(fullPageBitmap, dimensionX, dimensionY, true);
            // The scaled bitmap is exactly dimensionX by dimensionY, so drawing it at the origin
            // covers the whole canvas. The page's aspect ratio is not kept: a 459 by 594 render
            // sent to 200 by 200 is shrunk more on height than on width.
            canvas.drawBitmap(resizedPageBitmap, 0, 0, null);

            // Save the resulting bitmap to a temporary file
            String filepathresults = File.createTempFile("thumb", "-200").toString();
            // The temp file name ends in "-200" whatever size was asked for. The Sentry wrapper
            // records the file write for tracing, and writes go on to the plain FileOutputStream.
            FileOutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(filepathresults), filepathresults);
            // desiredQuality is the JPEG quality hint from 0 to 100 and goes straight to compress.
            // The RGB_565 canvas has no alpha, and JPEG could not store alpha anyway.
            squareBitmap.compress(Bitmap.CompressFormat.JPEG, desiredQuality, out);
            out.close();

            // Clean up bitmaps
            squareBitmap.recycle();
            fullPageBitmap.recycle();
            document.close();

            return filepathresults;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (fullPageBitmap != null) fullPageBitmap.recycle();
            try { if (document != null) document.close(); } catch (Exception ignored) {}
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            // Clean up bitmaps in case of an exception
            if (fullPageBitmap != null) fullPageBitmap.recycle();
            try { if (document != null) document.close(); } catch (Exception ignored) {}
            return "";
        } finally {
            // The finally block closes the input stream on every exit, including the
            // empty-document return and both catch paths.
            try { if (inputStream != null) inputStream.close(); } catch (IOException ignored) {}
        }
    }


    /**
     * Writes one video frame as a 200 by 200 JPEG and returns the temp file path, or an empty
     * string if writing fails. On Android 10 (Q) and later it uses the File overload with a 96 by
     * 96 size hint, and earlier versions use the path overload with MINI_KIND. The frame is then
     * scaled without filtering and without keeping its aspect ratio. An IOException from the newer
     * frame call leaves this method, and make turns it into an empty string.
     */
    public static String makeFromVideo(String filePath, int desiredQuality) throws IOException {
        Bitmap thumbnail;
        FileOutputStream fos = null;
        String filepathresults = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Size size = new Size(96, 96);
            CancellationSignal mcs = new CancellationSignal();
            thumbnail = ThumbnailUtils.createVideoThumbnail(new File(filePath), size, mcs);
            Log.d("Sync.com", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q: Video Thumb");

        } else {
            thumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
            Log.d("Sync.com", "Build.VERSION.SDK_INT < Build.VERSION_CODES.Q: Video Thumb");
        }

        try {
            filepathresults = File.createTempFile("thumb", "-200").toString();

            // A null frame makes createScaledBitmap throw, and the catch below then removes the
            // temp file that was already created.
            thumbnail = Bitmap.createScaledBitmap(thumbnail, 200, 200, false);
            fos = SentryFileOutputStream.Factory.create(new FileOutputStream(filepathresults), filepathresults);

            if (thumbnail != null) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, desiredQuality, fos);
            }
            fos.close();
            return filepathresults;
        } catch (Exception ex) {
            SyncApplication.log("Sync.com", "thumbnail create failed for 200", ex);
            // The stream is closed before the delete so the temp file can be removed. If the
            // delete fails, that is only logged.
            if (fos != null)
                fos.close();
            if (filepathresults != null) {
                File tempfile = new File(filepathresults);
                if (!tempfile.delete()) {
                    Log.d("ContentValues", "Unable to delete the file");
                }
            }
            return "";
        }
    }

    /**
     * Decodes an image into a dimensionX by dimensionY box, either cropping it or keeping its
     * aspect ratio. It then applies the EXIF orientation and writes a JPEG to a temp file whose
     * name ends in dimensionX. It returns the path, or an empty string after logging and deleting
     * the temp file when any step throws an Exception.
     */
    private static String makeFromImg(String filePath, int dimensionX, int dimensionY, Boolean crop, int desiredQuality) throws IOException {
        String filepathresults = null;
        FileOutputStream fos = null;

        ExifInterface ei;
        Matrix matrix = new Matrix();
        String dimensions = String.valueOf(dimensionX) + "x" + String.valueOf(dimensionY);

        try {
            ei = new ExifInterface(filePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Maps each EXIF orientation to the transform that turns the stored pixels upright. In
            // the flip cases postScale adds the mirror after the rotation. A missing or unknown
            // tag gets no rotation.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix.setRotate(90);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix.setRotate(180);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix.setRotate(-90);
                    break;
                }
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                    matrix.setScale(-1, 1);
                    break;
                }
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                }
                case ExifInterface.ORIENTATION_TRANSPOSE: {
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                }
                case ExifInterface.ORIENTATION_TRANSVERSE: {
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                }
                case ExifInterface.ORIENTATION_NORMAL: {
                    matrix.setRotate(0);
                    break;
                }
                default:
                    matrix.setRotate(0);
                    break;
            }

            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
            // allocates no pixels, so the source size is known before the real decode.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, o);

            int processWidth, processHeight;

            // Crop mode caps the target at the source size: a 100 by 80 image asked for 200 by 200
            // yields 100 by 80, and it is never enlarged.
            if(crop){
                processWidth = Math.min(o.outWidth, dimensionX);
                processHeight = Math.min(o.outHeight, dimensionY);
            }else{
                // Scale mode fits the longer side to the box and scales the other side to keep the
                // ratio, with integer division. For a 200 by 200 box, a 4000 by 3000 image gives
                // 200 by 150 and a 3000 by 4000 image gives 150 by 200.
                if (o.outWidth > o.outHeight) {
                    processHeight = dimensionY * o.outHeight / o.outWidth;
                    processWidth = dimensionX;
                } else {
                    processWidth = dimensionX * o.outWidth / o.outHeight;
                    processHeight = dimensionY;
                }
            }

            filepathresults = File.createTempFile("thumb", "-" + String.valueOf(dimensionX)).toString();
            // The decoder rounds inSampleSize down to a power of two. For a 4000 by 3000 source
            // and a 200 by 200 box the helper returns 15, the decoder uses 8, and the bitmap comes
            // out at 500 by 375.
            o.inSampleSize = calculateInSampleSize(o, dimensionX, dimensionY);
            o.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops alpha, which the JPEG
            // output could not store.
            o.inPreferredConfig = Bitmap.Config.RGB_565;

            fos = SentryFileOutputStream.Factory.create(new FileOutputStream(filepathresults), filepathresults);

            Bitmap b;
            if (crop) {
                Log.d("ContentValues", "Crop image is true");
                b = BitmapFactory.decodeFile(filePath, o);
                // extractThumbnail scales the bitmap until it covers processWidth by processHeight
                // and centre-crops the overflow, so the result has exactly those dimensions.
                b = ThumbnailUtils.extractThumbnail(b, processWidth, processHeight);
            }
            else {
                Log.d("ContentValues", "Do not crop, just scale");
                Bitmap aBitmap = BitmapFactory.decodeFile(filePath, o);
                aBitmap = BitmapFactory.decodeFile(filePath, o);
                // Scaling runs with filtering off, which is quicker but gives rougher edges than a
                // filtered scale.
                b = Bitmap.createScaledBitmap(aBitmap, processWidth, processHeight, false);
            }

            Log.d("ContentValues", "Resized = " + b.getWidth() + " x " + b.getHeight());
            // The orientation matrix is applied last, over the whole processed area. For the 90
            // and 270 degree cases width and height swap, so 200 by 150 is written as 150 by 200.
            b = Bitmap.createBitmap(b, 0, 0, processWidth, processHeight,matrix,false);
            b.compress(Bitmap.CompressFormat.JPEG, desiredQuality, fos);
            fos.close();
            return filepathresults;
        }
        catch (Exception ex) {
            // The temp file is created before decoding, so a failure at any later step leaves a
            // file to clean up.
            SyncApplication.log("Sync.com", "thumbnail create failed for " + dimensions, ex);
            if (fos != null) {
                fos.close();
            }
            if (filepathresults != null) {
                File tempfile = new File(filepathresults);
                if (!tempfile.delete()) {
                    Log.d("ContentValues", "Unable to delete the file");
                }
            }
            return "";
        }
    }

    /**
     * Returns the rounded ratio of source size to requested size on the axis that shrinks least,
     * or 1 when the source fits within the request on both axes. For 4000 by 3000 against 200 by
     * 200 the ratios are 20 and 15, so it returns 15. Taking the smaller ratio keeps the decoded
     * bitmap close to or above the request on both axes.
     */
    private static int calculateInSampleSize(BitmapFactory.Options aOptions, int aReqWidth, int aReqHeight) {
        int lHeight = aOptions.outHeight;
        int lWidth = aOptions.outWidth;
        int lInSampleSize = 1;

        if (lHeight > aReqHeight || lWidth > aReqWidth) {

            final int lHalfHeight = lHeight;
            final int lHalfWidth = lWidth;
            final int lHeightRatio = Math.round((float) lHalfHeight / (float) aReqHeight);
            final int lWidthRatio = Math.round((float) lHalfWidth / (float) aReqWidth);
            lInSampleSize = lHeightRatio < lWidthRatio ? lHeightRatio : lWidthRatio;
        }
        return lInSampleSize;
    }
}

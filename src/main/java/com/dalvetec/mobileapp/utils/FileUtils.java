/*
 * Stateless static helpers: extension checks and MIME lookup for thumbnail decisions and icons,
 * the storage permission and free space, stream copies, uri-to-file resolution for uploads, folder
 * titles from UserConf, and delivery of finished downloads through FileProvider uris.
 * getExtensionFromString underlies the thumbnail checks, the icon and type choice and the name
 * deduplication, so changing it affects all of them. Every share or open goes through AUTHORITY.
 */
package com.dalvetec.mobileapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.activities.PdfViewerActivity;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.models.UploadItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * File helpers shared by the screens, the upload and download code and the thumbnail maker.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * Used for every content uri built here. FileProvider.getUriForFile throws for a file outside
     * the provider's configured paths.
     */
    private static final String AUTHORITY = "com.dalvetec.mobileapp.fileprovider";

    private static final String[] VIDEO_EXT = {"mp4", "m4v", "mov", "3gp", "webm", "mkv", "avi"};
    private static final String[] IMAGE_EXT = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic"};

    private static boolean hasExtension(String name, String[] extensions) {
        // Case-insensitive: "IMG.JPG" gives "jpg" and matches, while a name with no extension
        // gives "" and matches nothing.
        String ext = getExtensionFromString(name).toLowerCase(Locale.ROOT);
        for (String e : extensions) {
            if (e.equals(ext)) return true;
        }
        return false;
    }

    public static boolean canAttemptVideoThumb(String path) {
        return hasExtension(path, VIDEO_EXT);
    }

    public static boolean canAttemptImageThumb(String path) {
        return hasExtension(path, IMAGE_EXT);
    }

    public static boolean canAttemptDocumentThumb(String path) {
        return hasExtension(path, new String[]{"pdf"});
    }

    /** A preview-only link fits the files a viewer can show: images, videos and PDFs. */
    public static boolean ispreviewonly(String fileName) {
        return canAttemptImageThumb(fileName) || canAttemptVideoThumb(fileName) || canAttemptDocumentThumb(fileName);
    }

    public static boolean checkPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, storagePermission()) == PackageManager.PERMISSION_GRANTED;
    }

    /** The permission that checkPermission tests, which MainActivity asks for. */
    public static String storagePermission() {
        // Android 13 and later use the images permission; older versions use the read-storage
        // permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public static void copy(File src, File dst) throws IOException {
        // Copies in 8 KiB blocks. Both streams close even when a write fails, and the IOException
        // reaches the caller.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Also closes the given stream. Unlike copy, an error is only logged and the partly written
     * file is deleted, so callers have to check whether the file can be read.
     */
    public static void copyInputStreamToFile(InputStream in, File file) {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = input.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            SyncApplication.log(TAG, "copy to " + file + " failed", e);
            file.delete();
        }
    }

    /**
     * Names that repeat get " (1)", " (2)"… before their extension, in list order.
     */
    public static void deduplicateDisplayNames(ArrayList<UploadItem> items) {
        Set<String> seen = new HashSet<>();
        for (UploadItem item : items) {
            String name = item.getName();
            String ext = getExtensionFromString(name);
            // The base is the name without the dot and extension: "a" for "a.txt", and the whole
            // name for "notes".
            String base = ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
            // Example: a.txt, a.txt, a (1).txt become a.txt, a (1).txt, and then a (1) (1).txt,
            // because the third name already collides with the renamed second one.
            for (int i = 1; seen.contains(name); i++) {
                name = base + " (" + i + ")" + (ext.isEmpty() ? "" : "." + ext);
            }
            // The final name is recorded so that later items avoid it as well.
            seen.add(name);
            item.setName(name);
        }
    }

    /**
     * Shares the downloaded files, each given as {"path": savedpath}, with one chooser.
     */
    public static void exportFileList(Context context, JSONArray files) throws JSONException {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            // Each entry needs a "path" string; a missing key throws JSONException before any
            // chooser appears.
            uris.add(FileProvider.getUriForFile(context, AUTHORITY, new File(files.getJSONObject(i).getString("path"))));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // A wildcard type, because the files can be of different types.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Lets the chosen app read every uri in the stream list.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(context, intent, R.string.action_chooser_share);
    }

    /**
     * Free space on external storage, in MiB.
     */
    public static float freeSpaceAvailable() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Example: 2147483648 available bytes gives 2048.0.
        return stat.getAvailableBytes() / (1024f * 1024f);
    }

    /** Bytes in a file, or in everything under a directory. */
    public static long getFileSize(File file) {
        // listFiles returns null for a plain file, which then counts by its length; a directory's
        // size is the sum over its whole tree.
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) size += getFileSize(child);
        return size;
    }

    public static String getStringSizeLengthFile(long bytes) {
        return Utils.getSizeReadable(bytes);
    }

    public static String getExtensionFromString(String name) {
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "gz", while "notes" and "file." both give "".
        return (dot == -1 || dot == name.length() - 1) ? "" : name.substring(dot + 1);
    }

    public static String getMimetype(String ext) {
        // Gives null when MimeTypeMap does not know the extension.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
    }

    public static String getTypeForName(String fileName) {
        String type = getMimetype(getExtensionFromString(fileName));
        return type == null ? "application/octet-stream" : type;
    }

    public static int getFileIconId(String fileName) {
        String type = getTypeForName(fileName);
        // The extension list is checked first, so "svg", for example, maps to the illustrator icon
        // whatever its MIME type is.
        switch (getExtensionFromString(fileName).toLowerCase(Locale.ROOT)) {
            case "zip": case "rar": case "7z": case "gz": case "tar": return R.drawable.mime_archive;
            case "iso": case "dmg": return R.drawable.mime_cdimage;
            case "exe": case "msi": case "apk": return R.drawable.mime_exe;
            case "ai": case "eps": case "svg": return R.drawable.mime_illustrator;
            case "md": return R.drawable.mime_markdown;
            case "mdb": case "accdb": return R.drawable.mime_mdb;
            case "pdf": return R.drawable.mime_pdf;
            case "doc": case "docx": case "odt": case "rtf": case "txt": return R.drawable.mime_doc;
            case "ppt": case "pptx": case "odp": case "key": return R.drawable.mime_presentation;
            case "xls": case "xlsx": case "ods": case "csv": case "numbers": return R.drawable.mime_spreadsheet;
            case "xml": case "html": case "htm": return R.drawable.mime_xml;
            case "java": case "c": case "cpp": case "h": case "js": case "py": case "json": case "sh": return R.drawable.mime_source;
        }
        // Anything not listed falls back on its MIME family, and finally on the generic icon.
        if (type.startsWith("image/")) return R.drawable.mime_image;
        if (type.startsWith("video/")) return R.drawable.mime_video;
        if (type.startsWith("audio/")) return R.drawable.mime_audio;
        return R.drawable.mime_bin;
    }

    /**
     * A filesystem path for the uri, or null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        // A file uri already carries its path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        // Asks for the MediaStore DATA column. A query that throws and one that returns no row
        // both end in null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            SyncApplication.log(TAG, "no path for " + uri, e);
        }
        return null;
    }

    /**
     * The name the providing app gives the uri's content, else the uri's last path segment.
     */
    public static String getDisplayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            SyncApplication.log(TAG, "no name for " + uri, e);
        }
        // Fallback used when the query fails or gives no name.
        return new File(uri.getLastPathSegment()).getName();
    }

    /**
     * A readable file for the uri: its own file, else a copy of its content in the upload temp
     * dir under its display name; null when it cannot be read.
     */
    public static File getFileFromUri(Context context, Uri uri) {
        String path = getPath(context, uri);
        // A path that exists but cannot be read falls through to copying the content.
        if (path != null && new File(path).canRead()) {
            return new File(path);
        }
        // Only the last name part of the display name is used, so "a/b.jpg" becomes "b.jpg" in the
        // temp dir. Two uris with the same name write to the same copy.
        File copy = new File(SyncUploadManager.getInstance().getTempDir(), new File(getDisplayName(context, uri)).getName());
        try {
            // A failure to open the stream is caught here. A failed copy is deleted inside
            // copyInputStreamToFile, so the canRead check below returns null.
            copyInputStreamToFile(context.getContentResolver().openInputStream(uri), copy);
        } catch (IOException | SecurityException e) {
            SyncApplication.log(TAG, "cannot read " + uri, e);
            return null;
        }
        return copy.canRead() ? copy : null;
    }

    /**
     * The title for a folder: the Files root and the Vault root have their labels, others their name.
     */
    public static String getPathItemName(Context context, WebPath path, UserConf userConf) {
        // Missing data falls back on the Files root's label.
        if (path == null || userConf == null) {
            return context.getString(R.string.search_path_sync);
        }
        if (path.getSyncId() == userConf.getRootSyncId()) {
            return context.getString(R.string.search_path_sync);
        }
        if (path.getSyncId() == userConf.getVaultSyncId()) {
            return context.getString(R.string.search_path_vault);
        }
        return path.getName();
    }

    public static String getPathItemName(Context context, WebPath path) {
        return getPathItemName(context, path, UserConf.getLatestInstance());
    }

    public static boolean isInVault(Long syncId) {
        try {
            UserConf userConf = UserConf.getLatestInstance();
            // Compares the engine's ancestor id for the item with the vault root. A missing user
            // config and a JSON error both give false.
            return userConf != null
                    && NativeApi.getAncestorid(syncId).optLong("ancestorid") == userConf.getVaultSyncId();
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Delivers a finished download the way the caller asked for.
     */
    public static void handleDialogDownloadSuccess(Activity activity, String path, DownloadCompleteAction action) {
        File file = new File(path);
        // The content uri and MIME type come from the downloaded file before the action is chosen.
        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
        String type = getTypeForName(file.getName());
        switch (action) {
            case ONCOMPLETE_OFFLINE:
                // An offline download only needs the file in place; nothing is opened.
                break;
            case ONCOMPLETE_SAVEPUBLIC:
                try {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // The result of mkdirs is not checked; a missing folder surfaces as the
                    // IOException from copy.
                    dir.mkdirs();
                    // Overwrites any file of the same name in Downloads.
                    copy(file, new File(dir, file.getName()));
                    Toast.makeText(activity, activity.getString(R.string.dialog_download_copy_single_msg, file.getName()), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Toast.makeText(activity, R.string.error_download_cp_public_storage, Toast.LENGTH_LONG).show();
                }
                break;
            case ONCOMPLETE_EXPORT: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(type);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startChooser(activity, intent, R.string.action_chooser_share);
                break;
            }
            case ONCOMPLETE_OPEN_WITH: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, type);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startChooser(activity, intent, R.string.action_chooser_open);
                break;
            }
            // ONCOMPLETE_OPEN and any other action land here. A PDF goes to the app's own viewer
            // by path; any other file goes to whichever app handles its type.
            default: {
                if ("application/pdf".equals(type)) {
                    activity.startActivity(new Intent(activity, PdfViewerActivity.class).putExtra(PdfViewerActivity.EXTRA_PATH, path));
                    break;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, type);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // startActivity throws when no app matches, and the toast is shown instead.
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.error_no_app_handle_action, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private static void startChooser(Context context, Intent intent, int titleId) {
        Intent chooser = Intent.createChooser(intent, context.getString(titleId));
        // A context that is not an activity needs NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_no_app_handle_action, Toast.LENGTH_LONG).show();
        }
    }
}

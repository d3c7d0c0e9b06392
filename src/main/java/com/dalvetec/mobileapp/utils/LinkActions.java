/*
 * Static helpers behind the link actions on a file or folder item. Delete, create and the two
 * linkget requests send the item's sync id to NativeApi and leave the outcome to the callback
 * object passed along. The URL-listener factories turn a received URL into a clipboard copy or a
 * share chooser and then dismiss the given bottom sheet. Manage opens LinkManageActivity with the
 * item as an extra, and isDisabled judges a link from its expiry, download count and suspension
 * flag.
 */
package com.dalvetec.mobileapp.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.activities.LinkManageActivity;
import com.dalvetec.mobileapp.callbacks.LinkCreateCallback;
import com.dalvetec.mobileapp.callbacks.LinkDeleteCallback;
import com.dalvetec.mobileapp.callbacks.LinkUrlCallback;
import com.dalvetec.mobileapp.interfaces.LinkUrlListener;
import com.dalvetec.mobileapp.interfaces.LinkValues;
import com.dalvetec.mobileapp.interfaces.PathItem;
import com.dalvetec.mobileapp.models.LinkListItem;
import com.dalvetec.mobileapp.models.WebPath;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkActions {
    private static String TAG = "LinkActions";

    public static void clickActDeleteLink(Activity act, PathItem item) {
        clickActDeleteLink(act, item, null);
    }

    public static void clickActDeleteLink(final Activity act, final PathItem item, final Runnable onDeleted) {

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        // Nothing is sent until the user confirms; cancel only dismisses the dialog, and the
        // delete request goes out from the positive button.
        builder.setMessage(R.string.prompt_link_delete)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject json = new JSONObject();

                        try {
                            json.put("sync_id", item.getSyncId());
                            // onDeleted may be null here when the two-argument overload was used.
                            NativeApi.upstreamAPI("linkdelete" ,json, new LinkDeleteCallback(act, onDeleted));
                        } catch(JSONException e) {
                            // On a JSONException no delete request is sent; the failure is only
                            // logged.
                            SentryLogcatAdapter.e(TAG, "JSONException for link delete");
                        }
                    }
                }).show();
    }

    public static void clickActManageLink(Context context, LinkListItem item) {
        Intent intent = new Intent(context, LinkManageActivity.class);
        // Both overloads use the same "webpath" key, whether the extra is a LinkListItem or a
        // WebPath, so LinkManageActivity reads it from one place.
        intent.putExtra("webpath", item);
        context.startActivity(intent);
    }

    public static void clickActManageLink(Activity context, WebPath webPath) {
        Intent intent = new Intent(context, LinkManageActivity.class);
        intent.putExtra("webpath", webPath);
        context.startActivity(intent);
    }

    public static void clickActMakeLink(Context context, WebPath webpath, boolean showDialog) {
        try {
            // The name is base64-encoded before it is handed to native code, while showDialog is
            // passed through unchanged.
            NativeApi.createPublink(webpath.getSyncId(), Utils.base64EncodedString(webpath.getName()), showDialog, new LinkCreateCallback(context, webpath));
        } catch(JSONException e) {
            SentryLogcatAdapter.e(TAG, "JSON Exception for make link", e);
        }
    }

    public static void clickActCopyLink(PathItem item, LinkUrlCallback callback) {
        try {
            NativeApi.upstreamAPI("linkget", new JSONObject().put("sync_id", item.getSyncId()), callback);
        } catch(JSONException e) {
            SentryLogcatAdapter.e(TAG, "JSON Exception for linkget", e);
        }

        // Logged as soon as the request is issued, not when the URL comes back.
        Log.d(TAG, "Copy this link");
    }

    public static LinkUrlListener getClipboardUrlListener(Context ctx, BottomSheetDialogFragment frag){
        return new LinkUrlListener(){
            @Override
            public void linkUrl(String url) {
                // Copies first and then dismisses the sheet; if ctx is null the copy returns
                // quietly, but the sheet is still dismissed.
                copyLinkToClipboard(ctx, url);
                frag.dismiss();
            }
        };
    }

    public static LinkUrlListener getShareLinkUrlListener(Context ctx, BottomSheetDialogFragment frag){
        return new LinkUrlListener(){
            @Override
            public void linkUrl(String url) {
                shareLinkText(ctx, url);
                frag.dismiss();
            }
        };
    }


    /**
     * Sends the same linkget request as clickActCopyLink; only the callback passed in decides what
     * happens to the returned URL.
     */
    public static void clickActShareLink(PathItem item, LinkUrlCallback callback) {
        try {
            NativeApi.upstreamAPI("linkget", new JSONObject().put("sync_id", item.getSyncId()), callback);
        } catch(JSONException e) {
            SentryLogcatAdapter.e(TAG, "JSON Exception for linkget", e);
        }
    }

    public static void shareLinkText(Context ctx, String linkUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, linkUrl);
        intent.setType("text/plain");

        // Wrapping the send intent in a chooser shows the app list with the share-link title
        // instead of going straight to a default app.
        ctx.startActivity(Intent.createChooser(intent,
                ctx.getString(R.string.action_share_link)));
    }

    public static void copyLinkToClipboard(Context ctx, String linkUrl) {
        if(ctx == null) return;

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText("linkurl", linkUrl);

        clipboard.setPrimaryClip(clip);
        Log.d(TAG, "copy to clipboard: " + linkUrl);
        // The toast text is the feedback string formatted with the copied URL.
        Toast.makeText(ctx, ctx.getString(R.string.feedback_copied_to_clipboard, linkUrl), Toast.LENGTH_SHORT).show();
    }

    /**
     * The expiry is compared with System.currentTimeMillis, so it is read as milliseconds since
     * the epoch. Each rule can only set disabled to true, never clear it; for example, expiry 0,
     * limit 0 and suspended 0 give false.
     */
    public static boolean isDisabled(LinkValues values) {
        // An expiry of 0 means none; a link past its expiry is disabled.
        boolean disabled = values.getExpServtime() > 0 && values.getExpServtime() < System.currentTimeMillis();

        // A limit of zero or less means downloads are unlimited; otherwise reaching the limit
        // disables the link, so limit 5 with count 5 is disabled and count 4 is not.
        if (values.getDownloadLimit() > 0) {
            if (values.getDownloadCount() >= values.getDownloadLimit()) {
                disabled = true;
            }
        }

        // Any positive suspended value disables the link, whatever its expiry or download count.
        if(values.getIsSuspended() > 0) {
            disabled = true;
        }

        return disabled;
    }
}

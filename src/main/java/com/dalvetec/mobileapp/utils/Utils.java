/*
 * Static helpers used across the app. They cover unit and size formatting, file and view
 * utilities, preference flags and MIME lookups, plus thin wrappers that pull one field out of a
 * NativeApi JSON reply and fall back to a default when the key is missing. Several methods drive
 * UI flows: routing suspended or held accounts to their own screens, showing offline-folder and
 * cross-region invite error dialogs, and gating the in-app rating prompt. The web-auth helpers
 * form a small state machine over three static atomics. startWebAuthFlow takes the in-flight lock
 * and bumps a generation, the deep-link handler brackets its work with beginWebAuthDeeplink and
 * endWebAuthDeeplinkFlow, and a main-thread abandon timer releases the lock after three minutes
 * unless a newer attempt or active deep-link processing stops it. The rating report and the
 * refresh sequence each run on their own background thread and only log their outcome.
 */
package com.dalvetec.mobileapp.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.suddenh4x.ratingdialog.AppRating;
import com.suddenh4x.ratingdialog.buttons.CustomFeedbackButtonClickListener;
import com.suddenh4x.ratingdialog.buttons.RateDialogClickListener;
import com.suddenh4x.ratingdialog.preferences.RatingThreshold;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.MixpanelEventTracker.MixpanelEventTracker;
import com.dalvetec.mobileapp.Singleton.NetworkStatusManager.NetworkStatusManager;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory.FolderOfflineStatusCode;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.AccountHoldActivity;
import com.dalvetec.mobileapp.activities.AccountSuspendedActivity;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.activities.MigrateDCActivity;
import com.dalvetec.mobileapp.activities.WebAuthErrorActivity;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;
import com.dalvetec.mobileapp.callbacks.NativeStatusCallback;
import com.dalvetec.mobileapp.models.StreamItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static int MAX_FILENAME_B64_LENGTH = 248;
    public static int MAX_SHARELABEL_LENGTH = 128;
    public static final long WEBAUTH_NO_TOKEN = -1L;
    private static String TAG = "Utils";

    // True while a web auth attempt is in progress; blocks duplicate starts.
    private static final AtomicBoolean sWebAuthInFlight = new AtomicBoolean(false);

    // Monotonically increasing generation counter for the abandon timer.
    // Each new launch bumps this.
    private static final AtomicLong sWebAuthGen = new AtomicLong(0L);

    // True while the deep-link handler is processing the callback result.
    // The abandon timer must not release the auth state while this is true.
    private static final AtomicBoolean sWebAuthDeeplinkProcessing = new AtomicBoolean(false);

    /**
     * Scales by densityDpi relative to the 160 dpi baseline. For example, 10 dp on a 480 dpi
     * screen gives 10 * 3 = 30 px. The result is not rounded, so callers needing whole pixels must
     * round it themselves.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Returns false when the native reply lacks a boolean "isProvisioned", so a malformed reply is
     * treated as not provisioned.
     */
    public static boolean isProvisioned() {

        try {
            JSONObject jisp = NativeApi.isProvisioned();
            return jisp.getBoolean("isProvisioned");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Each of the three path getters makes its own NativeApi.getCachePath call and reads one key.
     * An empty string means the key was missing, so callers should check for it before building
     * file paths.
     */
    public static String getcachedpath() {
        String returnString = "";
        try {
            JSONObject jobj = NativeApi.getCachePath();
            returnString = jobj.getString("cachedir");
        } catch (JSONException e) {
        }

        return returnString;
    }

    public static String getsavedpath() {
        String returnString = "";
        try {
            JSONObject jobj = NativeApi.getCachePath();
            returnString = jobj.getString("saveddir");
        } catch (JSONException e) {
        }

        return returnString;
    }

    public static String getrestoredpath() {
        String returnString = "";
        try {
            JSONObject jobj = NativeApi.getCachePath();
            returnString = jobj.getString("restored");
        } catch (JSONException e) {
        }

        return returnString;
    }

    /**
     * The stored int defaults to 0 when the flag has never been written.
     */
    public static int getWhereFlag(Context context) {
         return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_app_where_flag", 0);
    }

    /**
     * Falls back to NativeApi.ORDER_DEFAULT until setOrderFlat has stored a value under the same
     * key.
     */
    public static int getOrderFlag(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_app_order_flag", NativeApi.ORDER_DEFAULT);
    }

    /**
     * apply() writes asynchronously, but later reads through getWhereFlag in the same process
     * already see the new value.
     */
    public static void setWhereFlat(Context context, int where) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);;
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putInt("pref_app_where_flag", where);
        edit.apply();
    }

    public static void setOrderFlat(Context context, int order) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);;
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putInt("pref_app_order_flag", order);
        edit.apply();
    }

    /**
     * Concatenates the arrays in argument order. optJSONObject reads any element that is not a
     * JSON object as null, so only object entries carry through as values.
     */
    public static JSONArray mergeMultiJsonArray(JSONArray... args) {
        JSONArray jsonArray = new JSONArray();
        for (JSONArray arg : args) {
            for (int i = 0; i < arg.length(); i ++) {
                jsonArray.put(arg.optJSONObject(i));
            }
        }
        return jsonArray;
    }

    /**
     * Only an explicit "candownload" of 1 counts as allowed. Any other number, or a missing key
     * (which is logged), yields false.
     */
    public static boolean canDownload(long synid) {
        int i;
        try {
            JSONObject jobj = NativeApi.canDownload(synid);
            i = jobj.getInt("candownload");
        }catch (JSONException ex) {
            SyncApplication.logwrite(TAG, "CanDownload failed: Json Exception " +ex.toString());
            return false;
        }
        if (i == 1) {
            return true;
        }
        return false;
    }

    /**
     * Picks a message template for the status and fills in the matching limit constant from
     * FolderOfflineManagerFactory. Statuses not listed keep the default message, and Success logs
     * and shows nothing. The context must be an Activity, because the dialog is posted through
     * runOnUiThread.
     */
    public static void FolderOfflineFailed(FolderOfflineManagerFactory.FolderOfflineStatusCode statuscode, Context context) {

        String warning_msg = context.getString(R.string.dialog_offline_folder_error_default);
        if (statuscode == FolderOfflineStatusCode.Success) {
            SyncApplication.logwrite(TAG, "Minor Error: Offline success, but trying to show error.");
            return;
        }

        if (statuscode == FolderOfflineStatusCode.NoStorage) {
            warning_msg = String.format(context.getString(R.string.dialog_offline_folder_space), FolderOfflineManagerFactory.FolderOfflineMinimumStorageRequired);
        } else if (statuscode == FolderOfflineStatusCode.SingleFolderCountExceeds) {
            warning_msg = String.format(context.getString(R.string.dialog_offline_single_folder_count_limit), FolderOfflineManagerFactory.MAXSingleFolderOfflineFiles);
        } else if (statuscode == FolderOfflineStatusCode.SingleFolderSizeExceeds) {
            warning_msg = String.format(context.getString(R.string.dialog_offline_single_folder_size_limit), FolderOfflineManagerFactory.MaxSingleFolderOfflineSizeLimit);
        } else if (statuscode == FolderOfflineStatusCode.totalCountExceeds) {
            warning_msg = String.format(context.getString(R.string.dialog_offline_folder_count_limit), FolderOfflineManagerFactory.MaxFolderOfflineFiles);
        } else if (statuscode == FolderOfflineStatusCode.totalSizeExceeds) {
            warning_msg = String.format(context.getString(R.string.dialog_offline_folder_size_limit), FolderOfflineManagerFactory.MaxFolderOfflineSize);
        }
        // The anonymous Runnable can only capture an effectively final variable, so the reassigned
        // message is copied here.
        final String finalWarningMsg = warning_msg;
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.dialog_offline_folder_error));
                builder.setMessage(finalWarningMsg);
                builder.setNegativeButton(context.getString(R.string.button_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Depth-first: children are removed before their parent because File.delete cannot remove a
     * non-empty directory. The boolean result of delete is not checked, so a failed deletion is
     * silent apart from the debug log.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                if (child != null) {
                    deleteRecursive(child);
                }
        Log.d(TAG, "deleting " + fileOrDirectory.toString());
        fileOrDirectory.delete();
    }


    /**
     * The exponent is the integer base-1024 logarithm and picks the prefix letter. For 1536 bytes,
     * log(1536)/log(1024) is about 1.06, so exp = 1, prefix "K", and 1536/1024 formats as "1.5
     * KB". Values under 1024 return as plain bytes, for example "1023 B". The default locale
     * decides the decimal separator.
     */
    public static String getSizeReadable(long bytes) {

        long unit = 1024;

        if (bytes < unit) {
            return bytes + " B";
        }

        int exp = (int) (Math.log(bytes) / Math.log(unit));

        String pre = ("KMGTPE").charAt(exp-1) + "";

        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Margins are in pixels. If the view's layout params do not support margins, the call does
     * nothing. requestLayout makes the new margins take effect on the next layout pass.
     */
    public static void setViewMargin(View v, int left, int top, int right, int bottom) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            v.requestLayout();
        }
    }

    /**
     * Returns true when the account status sends the user to a blocking screen, and starts that
     * screen unless the context already is one. It returns false early when the device is not
     * provisioned or the caller is already the suspended or hold screen, which avoids relaunching
     * from inside them.
     */
    public static boolean isAccountSuspended(Context context) {

        if (!isProvisioned()) return false;

        if (context instanceof AccountSuspendedActivity || context instanceof AccountHoldActivity) {
            return false;
        }

        try {
            // The callback's onEnd is empty, so the refreshed data is not read here. The status
            // below comes from UserConf.getLatestInstance instead.
            NativeApi.refreshCfg(new RefreshCfgCallback(context));
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "JSONException", e);
        }

        UserConf cfg = UserConf.getLatestInstance();
        UserConf.UserStatus userStatus = cfg.getUserStatus();
        Class<?> activityClass = null;

        // Migrated and Migrating both map to the suspended screen, AccountHold to the hold screen,
        // and MigrateDC to the migration screen. Any other status leaves activityClass null and
        // the method returns false.
        if (userStatus == UserConf.UserStatus.Migrated || userStatus == UserConf.UserStatus.Migrating) {
            SyncApplication.log(TAG, "Account is migrating or migrated according to API");
            activityClass = AccountSuspendedActivity.class;
        } else if (userStatus == UserConf.UserStatus.AccountHold) {
            SyncApplication.log(TAG, "Account is on hold.");
            activityClass = AccountHoldActivity.class;
        } else if (userStatus == UserConf.UserStatus.MigrateDC) {
            SyncApplication.log(TAG, "Account migration begins.");
            activityClass = MigrateDCActivity.class;
        }

        if (activityClass != null) {
            // Because the screen being shown is compared by exact class, a MigrateDCActivity
            // caller is not relaunched over itself, yet the method still returns true for it.
            if (!context.getClass().equals(activityClass)) {
                Intent intent = new Intent(context, activityClass);
                // NEW_TASK with CLEAR_TASK replaces the whole task, and finishAffinity then closes
                // the caller's activities so the user cannot navigate back past the blocking
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                if (context instanceof Activity) {
                    ((Activity) context).finishAffinity();
                } else {
                    Log.d(TAG, "Could not cast context to activity");
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public static void checkSession(NativeStatusCallback nativeStatusCallback) {
    }

    /**
     * Reads the three OVERRIDE_ base-URL environment variables. With none set it returns "live".
     */
    public static String currentSyncEnvironment() {

        String stagingEnvironments[] = { "stag1", "stag3", "zora1", "test1" };

        final String taskbaseurl = System.getenv("OVERRIDE_taskbaseurl");
        final String uploadbaseurl = System.getenv("OVERRIDE_uploadbaseurl");
        final String downloadbaseurl = System.getenv("OVERRIDE_downloadbaseurl");

        if (taskbaseurl != null || uploadbaseurl != null || downloadbaseurl != null) {
            // Using overridden urls

            final String url = (taskbaseurl != null)
                    ? taskbaseurl
                    : (uploadbaseurl != null) ? uploadbaseurl : (downloadbaseurl != null) ? downloadbaseurl : "";

            for (String enviro : stagingEnvironments) {
                if (url.contains(enviro)) {
                    return enviro;
                }
            }

            return "custom";
        } else {
            return "live";
        }
    }

	/**
	 * The argument may be a JSON array of emails or one raw address. If it does not parse as an
	 * array, the whole trimmed text is treated as a single address. Entries are trimmed, blanks
	 * are dropped, and duplicates are removed while first-seen order is kept. A null context
	 * returns without showing anything.
	 */
	public static void showCrossRegionInviteError(Context context,
			String inviteeEmailesJson) {
		if (context == null) {
			return;
		}
		final String kbLink = context.getString(R.string.cross_region_share_kb);

		Set<String> uniqueEmails = new HashSet<>();
		List<String> emails = new ArrayList<>();
		if (inviteeEmailesJson != null && !inviteeEmailesJson.isEmpty()) {
			try {
				org.json.JSONArray arr = new org.json.JSONArray(inviteeEmailesJson);
				for (int i = 0; i < arr.length(); i++) {
					String e = arr.getString(i).trim();
					if (!e.isEmpty() && uniqueEmails.add(e)) {
						emails.add(e);
					}
				}
			} catch (JSONException ignored) {
				String email = inviteeEmailesJson.trim();
				if (!email.isEmpty() && uniqueEmails.add(email)) {
					emails.add(email);
				}
			}
		}

		// At most five addresses are listed. With 7 unique addresses, the message is the header,
		// five lines each ending in a newline, then "+ 2 more". With five or fewer, addresses are
		// joined by newlines with no trailing one. With none, a generic message replaces the list.
		int maxToShow = 5;
		StringBuilder inviteeLines = new StringBuilder();
		if (emails.isEmpty()) {
			inviteeLines.append("Cross-region sharing is not supported");
		} else {
			// Build full list of users with newline separators
			inviteeLines.append("Cannot invite:\n");
			if (emails.size() > maxToShow) {
				for (int i = 0; i < maxToShow; i++) {
					inviteeLines.append(emails.get(i));
					inviteeLines.append("\n");
				}
				int extra = emails.size() - maxToShow;
				inviteeLines.append("+ ").append(extra).append(" more");
			} else {
				for (int i = 0; i < emails.size(); i++) {
					inviteeLines.append(emails.get(i));
					if (i < emails.size() - 1) {
						inviteeLines.append("\n");
					}
				}
			}
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Error");
		alert.setMessage(inviteeLines.toString());
		alert.setNegativeButton("Close", (dialog, which) -> {
		});
		// Opens the help link from the string resource through an implicit VIEW intent, using the
		// dialog's context.
		alert.setPositiveButton("Learn More", (dialog, which) -> {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(kbLink));
			context.startActivity(intent);
		});
		AlertDialog dialog = alert.create();
		// Touching outside does not dismiss the dialog, so the user must choose Close or Learn
		// More.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * The extension is taken from URL syntax, so a plain file name works too. The platform map
	 * returns null when the extension is unknown or absent.
	 */
	public static String getMimeType(String url) {
        String type = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
    }

    /**
     * getBytes uses the platform default charset, and decoding in base64DecodedString uses the
     * same default.
     */
    public static String base64EncodedString(String in) {
        return Base64.encodeToString(in.getBytes(), Base64.DEFAULT);
    }

    public static String base64DecodedString(String base) {
        byte[] data = Base64.decode(base, Base64.DEFAULT);
        return new String(data);
    }

    /**
     * Uses form encoding, so spaces become "+". An empty string is returned if UTF-8 encoding
     * fails.
     */
    public static String URLencode(String in) {
        String enc_url = "";
        try {
            enc_url = URLEncoder.encode(in, "utf-8");
        } catch (UnsupportedEncodingException e) {
            SyncApplication.logwrite(TAG, "Cannot url encode string " + in);
        }
        return enc_url;
    }

    /**
     * Builds a streaming URL for a file from the StreamItem fields returned by previewDownloadURL.
     * Response headers are passed as base64 query parameters so the server can label the media
     * type and show it inline. It returns null if the native reply cannot be parsed.
     */
    public static String getVideoPreviewURL(WebPath file, UserConf userConf) {
        String fullurl = null;
        try {
            JSONObject jobj = NativeApi.previewDownloadURL(file.getSyncId());
            StreamItem streamItem = new StreamItem(jobj);
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());


            String cachekey = streamItem.getCachekey();
            String label = streamItem.getLabel();
            String datakey = streamItem.getDatakey();
            streamItem.getBaseurl();
            String devicesig = streamItem.getDevice_sig_b64();

            fullurl = "https://media.example/u/" + URLencode(label);
            fullurl += "?cachekey=" + cachekey;
            // Trailing "=" padding is stripped from the data key and from the encoded headers
            // below before they go into the query string.
            fullurl += "&datakey=" + datakey.replaceAll("=", "");
            fullurl += "&mode=150";
            fullurl += "&api_version=1";
            fullurl += "&devicesig=" + devicesig;

            String header1 = "Content-Type: " + Utils.getMimeType(file.getName());
            // Sends the URL-encoded name both as a plain filename and in the UTF-8 filename* form,
            // so non-ASCII names survive.
            String header2 = "Content-Disposition: inline; filename=" + URLencode(file.getName()) + ";filename*=UTF-8''" + URLencode(file.getName()) + ";";

            fullurl += "&header1=" + base64EncodedString(header1).replaceAll("=", "");
            fullurl += "&header2=" + base64EncodedString(header2).replaceAll("=", "");

            // The same millisecond value is sent as both timestamp and servtime.
            fullurl += "&timestamp=" + timestamp.getTime() + "&servtime=" + timestamp.getTime();
            fullurl += "&userid=" + userConf.getUserId();
            fullurl += "&deviceid=" + userConf.getDeviceId();
            fullurl += "&devicetypeid=5";
            fullurl += "&linkcachekey=&ipaddress=3405803777&linkoid=0&allowdd=1";
            // The full URL carries the data key and device signature, so only the header is logged.
            SyncApplication.logwrite(TAG, "header2 " +header2);
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "JSONException", e);
        }
        return fullurl;
    }

    // Abandon timer duration for web auth: 3 minutes.
    private static final long WEBAUTH_ABANDON_MS = 3 * 60 * 1000L;

    // Release the web auth in-flight lock.
    public static void endWebAuthFlow() {
        // Releases the lock whatever the generation. The generation-checked path is
        // endWebAuthFlowIfGen.
        sWebAuthInFlight.set(false);
    }

    // Mark the beginning of deep-link processing for the current auth attempt.
    // Returns the current generation so the caller can later unmark.
    // If another deep-link callback is already processing, this returns -1
    // (signalling the caller should ignore the callback).
    public static long beginWebAuthDeeplink() {
        // compareAndSet lets only one caller enter at a time. A second deep link that arrives
        // while the first is still being handled gets -1 and must not call endWebAuthDeeplinkFlow
        // with it.
        if (!sWebAuthDeeplinkProcessing.compareAndSet(false, true)) {
            return -1; // another deeplink is processing
        }
        return sWebAuthGen.get();
    }

    // Mark deep-link processing as complete, then release auth state
    // if the generation still matches.
    public static void endWebAuthDeeplinkFlow(long gen) {
        // The processing flag is cleared before the generation check. Once processing is clear, a
        // pending abandon tick for the current generation will release the lock on its next run.
        sWebAuthDeeplinkProcessing.set(false);
        endWebAuthFlowIfGen(gen);
    }

    // Release the auth lock only if the generation still matches.
    // If the user already started a newer attempt, a stale caller must not release it.
    private static void endWebAuthFlowIfGen(long gen) {
        // Example: attempt 1 gets gen 1, and the user retries, so gen becomes 2. A late
        // endWebAuthDeeplinkFlow(1) sees 2 != 1 and leaves attempt 2's lock alone.
        if (sWebAuthGen.get() == gen) {
            endWebAuthFlow();
        }
    }

    // Start the abandon timer for the given generation. The generation is captured so a timer
    // from a previous launch never releases state from a newer attempt.
    private static void scheduleWebAuthAbandonTimer(long gen) {
        // Each reschedule waits another full WEBAUTH_ABANDON_MS. While deep-link processing stays
        // active, the lock is held in steps of three minutes rather than released mid-processing.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(() -> {
            // Testable core: returns true when the timer should stop rescheduling.
            // See webAuthAbandonTick() for the logic.
            if (!webAuthAbandonTick(gen)) {
                scheduleWebAuthAbandonTimer(gen); // deeplink processing in progress; try again later
            }
        }, WEBAUTH_ABANDON_MS);
    }

    // Test-only hook: reset all web-auth state flags to initial values so tests don't
    // leak state into each other.
    static void resetWebAuthFlowForTest() {
        // Restoring gen to 0 means the next start issues gen 1 again, matching a fresh process.
        sWebAuthInFlight.set(false);
        sWebAuthGen.set(0L);
        sWebAuthDeeplinkProcessing.set(false);
    }

    // Core abandon-timer logic extracted for unit testing. Called by scheduleWebAuthAbandonTimer
    // after each delayed tick.
    // @return true  – the timer is done (gen mismatch or auth released); do not reschedule
    //         false – timer should reschedule (deep-link processing is in progress)
    static boolean webAuthAbandonTick(long gen) {
        // The order of checks matters. A stale timer must exit before looking at the processing
        // flag, or it could keep rescheduling on behalf of a newer attempt.
        if (sWebAuthGen.get() != gen) {
            return true; // another attempt started; this timer is stale
        }
        if (sWebAuthDeeplinkProcessing.get()) {
            return false; // retry later
        }
        // The lock is released without going through endWebAuthFlowIfGen, because the generation
        // was already confirmed to match above.
        endWebAuthFlow(); // abandon — no deep link arrived in 3 min
        return true;
    }

    // Launch the web-auth URL in a browser and start the abandon timer.
    public static boolean startWebAuthFlow(Context context) {
        // Begin unique tracking gate to prevent duplicate server calls/Intent fires for rapid-fire clicks
        if (!sWebAuthInFlight.compareAndSet(false, true)) {
            SyncApplication.logwrite(TAG, "WebAuth already in flight; ignoring duplicate start");
            return true;
        }
        // The generation is bumped as soon as the lock is taken, even if a later step fails. Any
        // timer or deep link left over from an earlier attempt is therefore stale from here on.
        long gen = sWebAuthGen.incrementAndGet();

        final String url;
        final Uri uri;
        // Each early return in this block clears the in-flight flag first. Without that, a failed
        // URL fetch would leave the lock held with no timer scheduled to release it.
        try {
            org.json.JSONObject output = com.dalvetec.mobileapp.NativeApi.generateWebAuthURL();
            if (output == null) {
                sWebAuthInFlight.set(false);
                return false;
            }

            // A missing errcode defaults to -1, so only an explicit 0 counts as success.
            int errcode = output.optInt("errcode", -1);
            if (errcode != 0) {
                sWebAuthInFlight.set(false);
                return false;
            }

            org.json.JSONObject outObj = output.optJSONObject("output");
            if (outObj == null) {
                sWebAuthInFlight.set(false);
                return false;
            }

            url = outObj.optString("url", "");
            if (url.isEmpty()) {
                sWebAuthInFlight.set(false);
                return false;
            }

            uri = Uri.parse(url);
        } catch (Exception ex) {
            SyncApplication.logwrite(TAG, "WebAuth Exception: " + ex.toString());
            // Clear the in-flight state so the user can retry.
            sWebAuthInFlight.set(false);
            return false;
        } catch (Error err) {
            sWebAuthInFlight.set(false);
            throw err;
        }
        if (uri == null) {
            sWebAuthInFlight.set(false);
            return false;
        }

        try {
            // Launch the browser on the main thread.
            postDelayedOnMainThread(0, () -> {
                // Use plain ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    SyncApplication.logwrite(TAG, "WebAuth no handler: " + ex.toString());
                    openWebAuthErrorScreen(context, url);
                } catch (SecurityException ex) {
                    SyncApplication.logwrite(TAG, "WebAuth launch denied: " + ex.toString());
                    try {
                        // Fallback: launch a BROWSABLE intent with a chooser so the user can select
                        // a browser if the implicit ACTION_VIEW was denied.
                        Intent fallback = new Intent(Intent.ACTION_VIEW, uri);
                        // The BROWSABLE category limits the chooser to apps that accept links from
                        // a browser context. The NEW_TASK flag is needed because the context may
                        // not be an Activity.
                        fallback.addCategory(Intent.CATEGORY_BROWSABLE);
                        Intent chooser = Intent.createChooser(fallback,
                                context.getString(R.string.webauth_open_in_browser));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(chooser);
                    } catch (ActivityNotFoundException | SecurityException ex2) {
                        SyncApplication.logwrite(TAG, "WebAuth chooser open failed: " + ex2.toString());
                        openWebAuthErrorScreen(context, url);
                    }
                }
            });

            // Start the abandon timer after posting the launch.
            scheduleWebAuthAbandonTimer(gen);

            return true;
        } catch (Exception ex) {
            SyncApplication.logwrite(TAG, "WebAuth Exception: " + ex.toString());
            return false;
        }
    }


    /**
     * Runs inside the posted launch, so the lock is released on the main thread before the error
     * screen starts. The URL is passed along under "webauth_url".
     */
    private static void openWebAuthErrorScreen(Context context, String url) {
        endWebAuthFlow();
        Intent intent = new Intent(context, WebAuthErrorActivity.class);
        intent.putExtra("webauth_url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void postDelayedOnMainThread(long delayMillis, Runnable runnable) {
        // A new main-looper Handler is created on each call, so the posted work runs on the UI
        // thread whichever thread calls this.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /**
     * Passed to refreshCfg only so the call has a callback. Its empty onEnd ignores the refreshed
     * configuration.
     */
    private static class RefreshCfgCallback extends NativeSimpleCallback {
        RefreshCfgCallback(Context context) {
            super(context);
        }

        @Override
        protected void onEnd(JSONObject rootObject) throws JSONException {

        }
    }

    /**
     * The prompt is skipped when ratingStatus is "1" or the device is offline, or when the
     * activity is finishing, destroyed or has saved its state. The context is cast to
     * AppCompatActivity for the builder.
     */
    public static void showRatingDialog(final Context context, final UserConf userConf) {
        //Show the rating dialog only when MainActivity.ratingStatus is not 1 and the device is online
        if (!MainActivity.ratingStatus.equals("1") && NetworkStatusManager.getInstance().isOnline()) {
            // Ensure we are not in a bad state to show a DialogFragment
            // Prevents IllegalStateException: Can not perform this action after onSaveInstanceState
            if (context instanceof androidx.appcompat.app.AppCompatActivity) {
                androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) context;
                if (activity.isFinishing() || activity.isDestroyed() || activity.getSupportFragmentManager().isStateSaved())
                    return;
            }

            // Init the ratings dialog
            AppRating.Builder builder = new AppRating.Builder((AppCompatActivity) context)
                    .setTitleTextId(R.string.message_rating_dialog)
                    .setStoreRatingTitleTextId(R.string.title_sync_ratings)
                    .setStoreRatingMessageTextId(R.string.message_sync_ratings)
                    .setUseCustomFeedback(true)
                    .setCustomFeedbackMessageTextId(R.string.message_feedback)
                    .setCustomFeedbackButtonClickListener(new CustomFeedbackButtonClickListener() {
                        // The feedback path counts as rated, so rateAppUpdateDB reports true. The
                        // typed feedback text goes to Mixpanel with the negative rating value.
                        @Override
                        public void onClick(String feedbackMessage) {
                            //No positive rating
                            mpRateEvent(context, context.getResources().getString(R.string.event_rating_negative), feedbackMessage);
                            //Report to the server that the app was rated
                            rateAppUpdateDB(userConf, true);
                        }
                    })
                    .setMinimumLaunchTimes(0)
                    .setMinimumLaunchTimesToShowAgain(0) //Show the dialog everytime
                    .setMinimumDaysToShowAgain(90)
                    .setRateLaterButtonClickListener(new RateDialogClickListener() {
                        // Choosing "later" reports false to the server and sends only the
                        // rate-later event, with no feedback text.
                        @Override
                        public void onClick() {
                            //User Clicks Later
                            mpRateLaterEvent(context);
                            //Report to the server that the app was not rated
                            rateAppUpdateDB(userConf, false);
                        }
                    })
                    .setAdditionalRateNowButtonClickListener(new RateDialogClickListener() {
                        // The positive path sends "N/A" as feedback, because no text is collected
                        // here.
                        @Override
                        public void onClick() {
                            //Rate the app (Positively)
                            mpRateEvent(context, context.getResources().getString(R.string.event_rating_positive), "N/A");
                            //Report to the server that the app was rated
                            rateAppUpdateDB(userConf, true);
                        }
                    })
                    .setRatingThreshold(RatingThreshold.FIVE);

            //First time user
            if (MainActivity.ratingStatus.equals("0"))
                builder.setMinimumDays(7); //if showIfMeetsConditions is called before 7 days since last install

                //Showing for every 90 days
            else if (MainActivity.ratingStatus.equals("2"))
                builder.setMinimumDays(90); //if showIfMeetsConditions is called before 90 days since last install

            //Show dialog when showIfMeetsConditions() is called if all above conditions are met
            if (builder.showIfMeetsConditions())
                mpRatingPopUpEvent(context); //Fire Mixpanel event
        }
    }

    /**
     * The toast appears only when the value equals the negative-rating string. Positive ratings
     * are tracked silently.
     */
    private static void mpRateEvent(final Context context, final String value, final String feedback) {
        try {
            JSONObject additionalProperties = new JSONObject();
            additionalProperties.put("Value", value);
            additionalProperties.put("Feedback Description", feedback);
            // If building the properties fails, nothing is tracked and the error is only logged.
            MixpanelEventTracker.getInstance().trackEvent(context.getResources().getString(R.string.event_rating), additionalProperties);
            if(value.equals(context.getResources().getString(R.string.event_rating_negative))){
                Toast.makeText(context, context.getString(R.string.message_feedback_submitted), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException ex) {
            SyncApplication.log(TAG, "Mixpanel event tracking exception: ", ex);
        }
    }

    /**
     * Fires only after showIfMeetsConditions reports that the dialog was shown.
     */
    private static void mpRatingPopUpEvent(final Context context) {
        MixpanelEventTracker.getInstance().trackEvent(context.getResources().getString(R.string.event_rating_pop_up), null);
    }

    private static void mpRateLaterEvent(final Context context) {
        MixpanelEventTracker.getInstance().trackEvent(context.getResources().getString(R.string.event_rate_later), null);
    }

    /**
     * Starts a new thread per call so the native report stays off the UI thread. A null userConf
     * skips the report, and any exception is logged instead of killing the thread.
     */
    private static void rateAppUpdateDB(final UserConf userConf, final boolean isAppRated) {

        //Report the rating result to the server in the background
        Thread thread_rate = new Thread(new Runnable() {
            public void run() {
                try {
                    if (userConf != null) {
                        final JSONObject json = new JSONObject();
                        json.put("api_version", 1);
                        // servtime is the device clock in milliseconds at the moment the report is
                        // built.
                        json.put("servtime", System.currentTimeMillis());
                        NativeApi.rateApp(json, userConf.getUserId(), isAppRated);
                    }
                } catch (Exception ex) {
                    SyncApplication.log(TAG, "In app ratings API call failed: ", ex);
                }
            }
        });
        thread_rate.start();
    }

    /**
     * Calls NativeApi.refresh followed by NativeApi.stateRefresh in a background thread
     * and logs the results.
     */
    public static void refreshAndStateRefresh() {
        // The outcome is only logged, and nothing is returned to the caller or dispatched back to
        // the UI.
        new Thread(() -> {
            boolean success = false;
            try {
                // 1. Call refresh
                JSONObject refreshTokenOutput = com.dalvetec.mobileapp.NativeApi.refresh();
                SyncApplication.log(TAG, "Refresh Result: " + refreshTokenOutput);

                if (refreshTokenOutput != null) {
                    // Check if the refresh was successful
                    JSONObject outputObj = refreshTokenOutput.optJSONObject("output");
                    // stateRefresh runs only when refresh reports output.success == 1. A missing
                    // or different value ends the sequence with success still false.
                    if (outputObj != null && outputObj.optInt("success") == 1) {
                        // 2. Call stateRefresh
                        JSONObject suspendOutput = com.dalvetec.mobileapp.NativeApi.stateRefresh();
                        SyncApplication.log(TAG, "StateRefresh Result: " + suspendOutput);

                        if (suspendOutput != null) {
                            JSONObject suspendResultObj = suspendOutput.optJSONObject("output");
                            if (suspendResultObj != null) {
                                // Check if proceed is 1 (success)
                                if (suspendResultObj.optInt("proceed") == 1) {
                                    success = true;
                                    if (suspendResultObj.optInt("suspension_cleared") == 1) {
                                        SyncApplication.log(TAG, "Suspension was successfully cleared on server.");
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                SyncApplication.log(TAG, "Exception in refreshAndStateRefresh", e);
            }
            SyncApplication.log(TAG, "refreshAndStateRefresh completed: " + success);
        }).start();
    }

    /**
     * Returns a JSON array string of distinct MIME names for the extensions of the given names,
     * using the name/types entries in the mimeData.json asset. Matching is exact and
     * case-sensitive against "." plus the extension. For ["a.pdf", "b.pdf", "c"], "c" is skipped,
     * "pdf" is looked up once, and one name is returned. If every input is skipped, the result is
     * "[]".
     */
    public static String shift(Context context, String[] fileOrDirectoryNames) {
        try {
            // 1. Load mimeData.json
            String mimeDataJSON = loadJSONFromAsset(context, "mimeData.json");
            if (mimeDataJSON == null || mimeDataJSON.isEmpty()) {
                SyncApplication.log(TAG, "mimeData.json is empty or not found.");
                // A missing or empty asset, or any parse error below, yields a single octet-stream
                // entry instead of an error.
                return "[\"application/octet-stream\"]";
            }

            JSONArray mimeDataArray = new JSONArray(mimeDataJSON);
            Map<String, String> extensionToMimeType = new HashMap<>();
            Set<String> uniqueMimeTypes = new HashSet<>();
            Set<String> processedFileExtensions = new HashSet<>();

            // 2. Process each file name and populate the mapping
            for (String fileName : fileOrDirectoryNames) {
                // Get the file extension to ensure unique lookup
                String extension = getFileExtension(fileName);

                // Check if the extension is empty
                if (extension.isEmpty()) {
                    SyncApplication.log(TAG, "File extension is empty for file: " + fileName);
                    continue;
                }

                // Each distinct extension is resolved only once, so repeated extensions cost no
                // further scans of the MIME table.
                if (!processedFileExtensions.contains(extension)) {
                    processedFileExtensions.add(extension);
                } else {
                    continue;
                }

                boolean mimeTypeFound = false;

                // The table is scanned in order and the first entry listing the extension wins.
                // Entries that are not objects, or that lack a types array, are passed over.
                for (int j = 0; j < mimeDataArray.length(); j++) {
                    JSONObject mimeEntry = mimeDataArray.optJSONObject(j);
                    if (mimeEntry == null) {
                        SyncApplication.log(TAG, "Invalid JSON object at index " + j + " in mimeData.json");
                        continue;
                    }

                    String mimeName = mimeEntry.optString("name");
                    JSONArray typesArray = mimeEntry.optJSONArray("types");

                    // Check if a valid array of types exists
                    if (mimeName == null || typesArray == null) {
                        continue;
                    }

                    for (int k = 0; k < typesArray.length(); k++) {
                        String type = typesArray.optString(k);
                        // Ensure the type isn't null and then perform the comparison
                        if (type != null && type.equals("." + extension)) {
                            extensionToMimeType.put(extension, mimeName);
                            uniqueMimeTypes.add(mimeName);
                            mimeTypeFound = true;
                            break;
                        }
                    }
                    if (mimeTypeFound) {
                        break;
                    }
                }

                // Unmatched extensions add octet-stream, so the result can mix real types with the
                // fallback.
                if (!mimeTypeFound) {
                    extensionToMimeType.put(extension, "application/octet-stream");
                    uniqueMimeTypes.add("application/octet-stream");
                }
            }

            // 3. Convert the Set of MIME types to a JSON array string
            JSONArray resultArray = new JSONArray(uniqueMimeTypes);
            return resultArray.toString();

        } catch (Exception e) {
            SyncApplication.log(TAG, "Error accessing or parsing mimeData.json: ", e);
            return "[\"application/octet-stream\"]";
        }
    }

    // Helper function to extract the file extension
    private static String getFileExtension(String fileName) {
        // Only the text after the last dot counts. "archive.tar.gz" gives "gz", "notes." and
        // "README" give "", and ".bashrc" gives "bashrc" because a dot at index 0 is neither -1
        // nor the last index.
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex == -1 || lastDotIndex == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(lastDotIndex + 1);
    }

    // Helper function to read JSON from assets
    private static String loadJSONFromAsset(Context context, String fileName) throws IOException {
        StringBuilder json = new StringBuilder();
        try (InputStream is = context.getAssets().open(fileName)) {
            byte[] buffer = new byte[is.available()];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                json.append(new String(buffer, 0, bytesRead, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IOException("Error reading JSON file", e);
        }
        return json.toString();
    }
}

/*
 * Static pass-through methods that forward directly to framework constructors and methods added in
 * newer Android API levels. They cover notification builders and channels, job content-trigger
 * URIs, starting and stopping foreground services, and autofill importance. None holds state, and
 * each returns what the framework call returns.
 */
package com.dalvetec.mobileapp.models;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.AppCompatEditText;

import com.dalvetec.mobileapp.activities.ImageEditActivity;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.services.CopyForegroundService;
import com.dalvetec.mobileapp.services.NewBackgroundUpload;

// Static wrappers around newer framework calls
public final class NotificationApiHelper {

    /**
     * Channel-based builder constructor, available from API 26.
     */
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * notifyFlags goes to the framework unchanged; JobInfo.TriggerContentUri exists from API 24.
     */
    public static JobInfo.TriggerContentUri createTriggerContentUri(Uri uri, int notifyFlags) {
        return new JobInfo.TriggerContentUri(uri, notifyFlags);
    }

    /**
     * The two overloads differ only in caller type; both start the given service as a foreground
     * service, available from API 26.
     */
    public static ComponentName startForegroundService(ImageEditActivity context, Intent service) {
        return context.startForegroundService(service);
    }

    public static ComponentName startForegroundService(MainActivity context, Intent service) {
        return context.startForegroundService(service);
    }

    /**
     * Empty body; calling it, like noOp1 and noOp2, has no effect.
     */
    public static void noOp() {
    }

    public static void setImportantForAutofill(AppCompatEditText editText, int mode) {
        editText.setImportantForAutofill(mode);
    }

    /**
     * mode is the flag passed to Service.stopForeground(int), available from API 24.
     */
    public static void stopForeground(CopyForegroundService context, int mode) {
        context.stopForeground(mode);
    }

    /**
     * The last argument goes to the three-argument startForeground as the foreground service type,
     * available from API 29.
     */
    public static void startForeground(CopyForegroundService context, int id, Notification notification, int dataSync) {
        context.startForeground(id, notification, dataSync);
    }

    public static void stopForeground(NewBackgroundUpload context, int mode) {
        context.stopForeground(mode);
    }

    public static void startForeground(NewBackgroundUpload context, int id, Notification notification, int dataSync) {
        context.startForeground(id, notification, dataSync);
    }

    public static void noOp1() {
    }

    public static void noOp2() {
    }
}

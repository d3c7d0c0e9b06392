/*
 * Sets up Sentry crash and performance reporting and tags events with details about the user,
 * device and build. Call init once with a context to install the SDK options. setSentryUserContext
 * then attaches the user id and scope tags, including a build-environment label taken from an
 * environment variable.
 */
package com.dalvetec.mobileapp.Singleton.SentryConfigurator;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.sentry.protocol.User;

import java.net.URL;

public class SentryConfigurator {
    public static final String SENTRY_DSN = "https://<sentry-public-key>@<sentry-org-id>.ingest.de.sentry.io/<sentry-project-id>";

    public static void init(Context context) {
        SentryAndroid.init(context, options -> {

            options.setDsn(SENTRY_DSN);
            options.setEnableNdk(true);
            options.setEnableUserInteractionTracing(true);

            options.setAttachScreenshot(false);
            options.setAttachViewHierarchy(true);

            // With both rates at 0.15, about 15% of transactions are traced, and only those
            // sampled traces can be profiled.
            options.setTracesSampleRate(0.15);
            options.setProfilesSampleRate(0.15);
            options.setEnableAppStartProfiling(true);

            options.setEnvironment("production");
        });
    }

    public static void setSentryUserContext(Context context, String userId) {
        // Get device ID
        String deviceId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        // Set Sentry user
        User user = new User();
        user.setId(userId);
        Sentry.setUser(user);

        // Set Sentry scope tags
        Sentry.configureScope(scope -> {
            scope.setTag("user_id", userId);
            scope.setTag("device_id", deviceId);
            scope.setTag("app_version", "3.8.55");
            scope.setTag("device_info", Build.MODEL);
            scope.setTag("device_manufacturer", Build.MANUFACTURER);
            scope.setTag("os_version", Build.VERSION.RELEASE);
            scope.setTag("build_environment", getBuildEnvironmentTag());
        });
    }

    /**
     * Returns "live" when the variable is unset or empty. Returns "unknown" when the URL fails to
     * parse or its host lacks "-api-lb". Otherwise returns the host prefix before the first
     * "-api-lb", so the host "qa-api-lb.internal" yields "qa".
     */
    private static String getBuildEnvironmentTag() {
        String host = System.getenv("OVERRIDE_taskbaseurl");
        if (host != null && !host.isEmpty()) {
            try {
                host = new URL(host).getHost();
                if (host != null && host.contains("-api-lb")) {
                    int end = host.indexOf("-api-lb");
                    return host.substring(0, end);
                }
            } catch (Exception ignored) {
            }
            return "unknown";
        }
        return "live";
    }
}

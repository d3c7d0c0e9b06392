// Stand-in for LolliPin's LockManager (com.github.omadahealth:lollipin), written from the app's callers.
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Application;
import android.content.Context;

/**
 * Holds the one app lock. enableAppLock creates it for the application and registers it for the
 * application's activity callbacks; later calls with the same application only change the lock
 * screen class (a test runner may bring a new application).
 */
public class LockManager<T extends AppLockActivity> {
    private static LockManager<?> sInstance;

    private AppLock mAppLock;

    @SuppressWarnings("unchecked")
    public static synchronized <T extends AppLockActivity> LockManager<T> getInstance() {
        if (sInstance == null)
            sInstance = new LockManager<T>();
        return (LockManager<T>) sInstance;
    }

    public void enableAppLock(Context context, Class<T> activityClass) {
        Application app = context instanceof Application ? (Application) context
                : (Application) context.getApplicationContext();
        if (mAppLock == null || mAppLock.mApp != app) {
            mAppLock = new AppLock(app);
            app.registerActivityLifecycleCallbacks(mAppLock);
        }
        mAppLock.mLockClass = activityClass;
    }

    /** Null until enableAppLock has been called. */
    public AppLock getAppLock() {
        return mAppLock;
    }
}

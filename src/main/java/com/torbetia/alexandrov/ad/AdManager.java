package com.torbetia.alexandrov.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the application's activities so an ad always has the resumed activity to show in.
 */
public abstract class AdManager {
    protected Application m_application;
    protected Activity m_activity = null;
    protected boolean m_adOpened = false;

    protected AdManager(Application application) {
        m_application = application;
        m_application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Every resumed activity becomes the current one, so the ad follows whichever
                // screen is in front.
                setActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the current activity clears the field, so an older activity destroyed after
                // a newer one resumed leaves the newer one in place. Clearing it means a destroyed
                // activity is not held.
                if (activity == m_activity) setActivity(null);
            }
        });
    }

    /**
     * Subclasses override this to react. m_activity is null between the last destroy and the next
     * resume.
     */
    protected void setActivity(Activity activity) {
        m_activity = activity;
    }

    public boolean isAdOpened() {
        return m_adOpened;
    }
}

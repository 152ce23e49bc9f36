package com.torbetia.alexandrov;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.squareup.picasso.PicassoProvider;
import com.torbetia.alexandrov.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts of the Android host that Robolectric leaves out: it installs the manifest's
 * providers, starts the stand-in server, runs the main looper while background work finishes, and
 * starts the activities that the app asks for.
 */
public final class AppHost {
    private AppHost() {}

    /**
     * Each test gets a new Application, as a new process would; the app's singletons from an
     * earlier test in this JVM are dropped so that they bind to it.
     */
    private static final String[][] SINGLETONS = {
        {"com.torbetia.alexandrov.app.content.SettingsManager", "m_instance"},
        {"com.torbetia.alexandrov.library.manager.FileManager", "m_instance"},
        {"com.torbetia.alexandrov.library.manager.GraphicsManager", "m_instance"},
        {"com.torbetia.alexandrov.library.manager.StyleManager", "m_instance"},
        {"com.torbetia.alexandrov.library.manager.AvatarManager", "m_instance"},
        {"com.torbetia.alexandrov.library.ad.OfflineAdChannel", "m_instance"},
        {"com.torbetia.alexandrov.library.dialog.GlobalProgressDialog", "m_dialog"},
        {"com.torbetia.alexandrov.library.dialog.GlobalProgressDialog", "m_enabled"},
        {"com.torbetia.alexandrov.library.dialog.GlobalProgressDialog", "m_active"},
        {"com.unity3d.ads.UnityAds", "s_initialized"},
    };

    public static void start() {
        for (String[] singleton : SINGLETONS) {
            try {
                java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        StubServer.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    /** Runs the main looper, letting real time pass for timers and background tasks, until the condition holds. */
    public static void runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the looper for the given time. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        runUntil(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    /** Starts the activity that {@code from} asked for last, as Android would. */
    public static Activity follow(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        return startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity startActivity(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

package com.torbetia.alexandrov.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torbetia.alexandrov.AppHost;
import com.torbetia.alexandrov.app.activities.AppAdminActivity;
import com.torbetia.alexandrov.library.activities.PromotionActivity;
import com.torbetia.alexandrov.library.activities.SettingsActivity;
import com.torbetia.alexandrov.library.fragments.promo.EnterPromoFragment;
import com.torbetia.alexandrov.library.fragments.promo.TransferPromoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static com.torbetia.alexandrov.AppHost.settings;
import static com.torbetia.alexandrov.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Promotion: opening the promo screen, entering codes, handing a code on, the splash's check. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    /**
     * Installed as the ANDROID_ID in start(), so it is the key this device's nodes take under
     * "promo" and "devices".
     */
    private static final String DEVICE = "5e1f0c2a9b7d4e31";
    private static final String CODE = "PROMO-7431";

    @Test
    public void openingRestoresARegisteredDeviceOrOffersATransferOrEntry() {
        start();
        assertTrue(fragment(open()) instanceof EnterPromoFragment);

        // A code stored under this device's own id is offered for entry again: the transfer screen
        // shows it with the enter button, and nothing is promoted yet.
        FirebaseDatabase.getInstance().getReference("promo").child(DEVICE).setValue(CODE);
        PromotionActivity promo = open();
        assertTrue(fragment(promo) instanceof TransferPromoFragment);
        assertEquals(CODE, text(promo, R.id.et_promo));
        assertEquals(promo.getString(R.string.button_promo_enter), text(promo, R.id.btn_promo));
        assertFalse(settings().get("promoted", false));

        // With the code also under "devices", opening the screen restores promotion and
        // registration by itself and leaves.
        FirebaseDatabase.getInstance().getReference("devices").child(DEVICE).setValue(CODE);
        promo = open();
        assertTrue(settings().get("promoted", false));
        assertTrue(settings().get("registered", false));
        assertEquals(promo.getString(R.string.promo_recovered), ShadowToast.getTextOfLatestToast());
        // back to the screen the user came from
        assertEquals(SettingsActivity.class, AppHost.follow(AppHost.follow(promo)).getClass());
    }

    @Test
    public void threeDeclinedCodesUseUpTheAttemptsAndEachFreesUpADayLater() {
        start();
        PromotionActivity promo = open();
        // Runs three times, with left at 2, 1 and 0, so three declined codes use up every attempt.
        for (int left = 2; left >= 0; left--) {
            enter(promo, "WRONG-" + left);
            assertEquals(promo.getString(R.string.promo_declined), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(settings().get("promoted", false));
        assertEquals(promo.getString(R.string.label_promo_no_remains_retry_count), text(promo, R.id.tv_promo_retries));
        assertEquals(View.GONE, promo.findViewById(R.id.ll_promo_enter).getVisibility());

        // the first attempt was made a day ago
        Date dayAgo = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1) - 60000);
        // The attempt time is stored in this pattern. One day and a minute back puts the first
        // attempt just past the day, so that one slot is free again.
        settings().set("promo_try_0", new SimpleDateFormat("d-MMM-yyyy HH:mm:ss aaa").format(dayAgo));
        promo = open();
        assertEquals(String.format(promo.getString(R.string.label_promo_remains_retry_count), 1), text(promo, R.id.tv_promo_retries));
        assertEquals(View.VISIBLE, promo.findViewById(R.id.ll_promo_enter).getVisibility());

        promo.findViewById(R.id.btn_promo_request).performClick();
        // The second item of the request dialog starts a view of the request link.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(promo.getString(R.string.uri_request_promo), Shadows.shadowOf(promo).getNextStartedActivity().getDataString());
    }

    @Test
    public void aCodeFromTheTreeActivatesThisDeviceWhichCanHandItOn() {
        start();
        // A code stored under its own name is not tied to any device. Entering it moves it to
        // devices/DEVICE and deletes promo/CODE.
        FirebaseDatabase.getInstance().getReference("promo").child(CODE).setValue(CODE);
        PromotionActivity promo = open();
        enter(promo, CODE);
        Dialog activated = ShadowDialog.getLatestDialog();
        assertEquals(promo.getString(R.string.promo_activated_title), ((TextView) activated.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(settings().get("promoted", false));
        assertTrue(settings().get("registered", false));
        assertEquals(CODE, read("devices/" + DEVICE));
        assertNull(read("promo/" + CODE));
        ((AlertDialog) activated).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity only starts finishing after the dialog closes, so the queue runs briefly
        // first.
        AppHost.run(100);
        assertTrue(promo.isFinishing());

        promo = open();
        assertTrue(fragment(promo) instanceof TransferPromoFragment);
        assertEquals(CODE, text(promo, R.id.et_promo));
        assertEquals(promo.getString(R.string.button_promo_transfer), text(promo, R.id.btn_promo));
        // Transferring reverses the activation: the code goes back under promo/DEVICE,
        // devices/DEVICE is removed and both flags drop.
        promo.findViewById(R.id.btn_promo).performClick();
        AppHost.run(300);
        assertEquals(promo.getString(R.string.promo_transferred), ShadowToast.getTextOfLatestToast());
        assertFalse(settings().get("promoted", false));
        assertFalse(settings().get("registered", false));
        assertEquals(CODE, read("promo/" + DEVICE));
        assertNull(read("devices/" + DEVICE));
        assertEquals(promo.getString(R.string.button_promo_enter), text(promo, R.id.btn_promo));
    }

    @Test
    public void theSplashDropsADeviceThatVanished() {
        start();
        settings().set("promoted", true);
        settings().set("registered", true);
        // Both flags are set, but this fresh database has no devices/DEVICE node, so the splash
        // treats the device as gone.
        AppAdminActivity splash = Robolectric.buildActivity(AppAdminActivity.class).setup().get();
        AppHost.runUntil(() -> splash.findViewById(R.id.iv_close) != null, 20000);
        splash.findViewById(R.id.iv_close).performClick();
        // The default of true keeps the wait going while the key is absent; only an explicit false
        // ends it.
        AppHost.runUntil(() -> !settings().get("registered", true), 20000);
        assertFalse(settings().get("promoted", true));
        // The splash's device check records the devices table version as 1.
        assertEquals(1, (int) settings().get("db_version_devices"));
    }

    private static void start() {
        AppHost.start();
        // Set after AppHost.start(), so the promo screens read DEVICE as this device's id.
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    /**
     * Each call builds a new PromotionActivity, so every open reads the database again.
     */
    private static PromotionActivity open() {
        Activity settings = AppHost.openFromMenu(6);
        settings.findViewById(R.id.bc_promo_transfer).performClick();
        PromotionActivity promo = (PromotionActivity) AppHost.follow(settings);
        // Gives the screen time to load its state from the database before the caller asserts.
        AppHost.run(300);
        return promo;
    }

    private static void enter(PromotionActivity promo, String code) {
        ((EditText) promo.findViewById(R.id.et_promo_enter)).setText(code);
        promo.findViewById(R.id.btn_promo_enter).performClick();
        AppHost.run(300);
    }

    private static String read(String path) {
        // One-element arrays let the anonymous listener write results that the method can read.
        String[] value = {null};
        boolean[] done = {false};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            // An absent node gives a null value, which lets callers assert that a path was
            // deleted.
            public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(String.class); done[0] = true; }
            public void onCancelled(DatabaseError error) {}
        });
        // A cancelled read never sets done, so the wait runs out its 5 s limit and null is
        // returned.
        AppHost.runUntil(() -> done[0], 5000);
        return value[0];
    }

    private static Fragment fragment(PromotionActivity promo) {
        return promo.getSupportFragmentManager().findFragmentById(R.id.ll_fragment);
    }
}

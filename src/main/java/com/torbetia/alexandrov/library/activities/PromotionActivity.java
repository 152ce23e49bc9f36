/*
 * Handles promo-code activation for this device through two Firebase Realtime Database nodes:
 * "devices", which maps a device id to the code it was activated with, and "promo", which holds
 * codes that have not yet been redeemed. On start, the locally stored "promoted" flag chooses the
 * path. If it is set, the device's code is read and shown in a transfer fragment. Otherwise the
 * device is checked against "devices" to restore an earlier activation, then against "promo" for a
 * transfer, and the code entry fragment is the fallback. enterCode redeems a code and reports back
 * through IPromoListener. Each Firebase read is a single-value listener wrapped in a progress
 * dialog.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.fragments.promo.EnterPromoFragment;
import com.torbetia.alexandrov.library.fragments.promo.TransferPromoFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.utils.DeviceUtils;
import com.torbetia.alexandrov.library.utils.ToastUtils;
import com.torbetia.alexandrov.library.utils.WidgetUtils;

public class PromotionActivity extends TitlebarWallpaperActivity {

    // interfaces----------------------------------------------------------------------------------------------------------------------
    public interface IPromoListener {
        void onEnterCodeSuccess();
        void onEnterCodeFail();
    }

    // overrides-----------------------------------------------------------------------------------------------------------------------

    // lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_promotion);
        setTitlebarTitle(R.string.title_promotion);

        // "promoted" is the same local flag that enterCode and checkRegistration set once
        // activation succeeds.
        if(getLibrarySettingsManager().get("promoted", false)) {
            readPromoCode();
        } else {
            checkRegistration();
        }
    }

    // ui

    public void showProgress(boolean show) {
        if(show) {
            String description = getResources().getString(R.string.dialog_please_wait);
            createProgress(description, false, true);
        } else {
            destroyProgress();
        }
    }

    // public methods------------------------------------------------------------------------------------------------------------------

    // data methods

    public void readPromoCode() {
        showProgress(true);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference devicesReference = database.getReference("devices");
        devicesReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showProgress(false);

                String deviceId = DeviceUtils.getDeviceId(PromotionActivity.this);
                // Child keys under devices are device ids and their values are codes; if this
                // device is absent, the only result is the failure toast and no fragment is shown.
                for(DataSnapshot deviceSnapshot : dataSnapshot.getChildren()) {
                    String id = deviceSnapshot.getKey();
                    if(id.equals(deviceId)) {
                        String code = deviceSnapshot.getValue(String.class);
                        showFragment(TransferPromoFragment.getInstance(code));
                        return;
                    }
                }

                ToastUtils.showToast(PromotionActivity.this, R.string.promo_read_fail, Toast.LENGTH_SHORT);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                showProgress(false);
                ToastUtils.showToast(PromotionActivity.this, R.string.promo_read_fail, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Downloads every code under promo and matches the entered one on the client; a match consumes
     * the code and activates this device.
     */
    public void enterCode(final String code, final IPromoListener promoListener) {
        showProgress(true);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference promoReference = database.getReference("promo");
        promoReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showProgress(false);

                LibrarySettingsManager manager = getLibrarySettingsManager();
                for(DataSnapshot promoSnapshot : dataSnapshot.getChildren()) {
                    // Codes are matched by value, not by child key: with children {a: X1, b: Y2},
                    // entering Y2 matches child b.
                    String key = promoSnapshot.getValue(String.class);
                    if(!key.equals(code)) {
                        continue;
                    }

                    // Registers the device before removing the code, so the device's record keeps
                    // the code after the promo child is deleted; the removal stops the same code
                    // from being redeemed again.
                    registerDevice(PromotionActivity.this, key);
                    manager.set("promoted", true);
                    manager.set("registered", true);
                    promoSnapshot.getRef().removeValue();
                    showPromoActivatedDialog(promoListener);
                    break;
                }

                // A match sets promoted to true, so promoted still false here means no child
                // matched and the code is rejected.
                if(!manager.get("promoted", false)) {
                    ToastUtils.showToast(PromotionActivity.this, R.string.promo_declined, Toast.LENGTH_SHORT);
                    promoListener.onEnterCodeFail();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                showProgress(false);
                ToastUtils.showToast(PromotionActivity.this, R.string.firebase_request_cancelled, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Looks for this device id under devices; if it is found, both local flags are restored and
     * control passes to the command activity, otherwise checkTransfer runs.
     */
    private void checkRegistration() {
        showProgress(true);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference devicesReference = database.getReference("devices");
        devicesReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String deviceId = DeviceUtils.getDeviceId(PromotionActivity.this);
                for(DataSnapshot deviceSnapshot : dataSnapshot.getChildren()) {
                    String id = deviceSnapshot.getKey();
                    if(id.equals(deviceId)) {
                        // The progress dialog is closed only on a match; on no match it stays up
                        // while checkTransfer runs.
                        showProgress(false);

                        LibrarySettingsManager manager = getLibrarySettingsManager();
                        manager.set("promoted", true);
                        manager.set("registered", true);
                        LibraryApplication.getInstance().startCommandActivity(PromotionActivity.this, -1);
                        Toast.makeText(PromotionActivity.this, R.string.promo_recovered, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                checkTransfer();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                showProgress(false);
                ToastUtils.showToast(PromotionActivity.this, R.string.firebase_request_cancelled, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Looks under promo for a child keyed by this device id; if one exists, its value is shown as
     * a transfer code, otherwise the code entry fragment is shown.
     */
    private void checkTransfer() {
        showProgress(true);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference promoReference = database.getReference("promo");
        promoReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showProgress(false);

                String deviceId = DeviceUtils.getDeviceId(PromotionActivity.this);
                for(DataSnapshot deviceSnapshot : dataSnapshot.getChildren()) {
                    String id = deviceSnapshot.getKey();
                    if(id.equals(deviceId)) {
                        String code = deviceSnapshot.getValue(String.class);
                        showFragment(TransferPromoFragment.getInstance(code));
                        return;
                    }
                }

                showFragment(EnterPromoFragment.getInstance());
            }

            @Override
            public void onCancelled(DatabaseError error) {
                showProgress(false);
                ToastUtils.showToast(PromotionActivity.this, R.string.firebase_request_cancelled, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Fragments are not shown once the activity is finishing, and an IllegalStateException from
     * commit, which FragmentManager throws after state has been saved, is swallowed, so the
     * fragment is simply not shown.
     */
    private void showFragment(Fragment fragment) {
        if(!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            try {
                fm.beginTransaction().replace(R.id.ll_fragment, fragment).commit();
            } catch (IllegalStateException ignored) {

            }
        }
    }

    /**
     * Writes devices/<deviceId> = code, overwriting any earlier code for that device; the write
     * has no completion listener, so failures are not reported. Being static, it needs only a
     * Context.
     */
    public static void registerDevice(Context context, String code) {
        String deviceId = DeviceUtils.getDeviceId(context);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference devicesReference = database.getReference().child("devices");
        devicesReference.child(deviceId).setValue(code);
    }

    // protected methods---------------------------------------------------------------------------------------------------------------

    protected void showPromoActivatedDialog(final IPromoListener promoListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so OK is the only way to close it, and
        // onEnterCodeSuccess always fires on close.
        dialog.setCancelable(false);

        View content = getLayoutInflater().inflate(R.layout.dialog_promo_activated, null);
        dialog.setView(content);

        dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                promoListener.onEnterCodeSuccess();
                dialog.dismiss();
            }
        });

        dialog.create().show();

        StyleManager styleManager = StyleManager.getInstance(this);
        Typeface regular = styleManager.getTypeface(10);

        TextView tvTitle = (TextView)content.findViewById(R.id.tv_title);
        tvTitle.setTypeface(regular);

        TextView tvText = (TextView)content.findViewById(R.id.tv_text);
        tvText.setTypeface(regular);

        String text = getString(R.string.promo_activated_text);
        // The activation text is set as HTML, so markup in the string resource is rendered rather
        // than shown as plain text.
        WidgetUtils.setTextViewHtml(tvText, text, null);
    }
}

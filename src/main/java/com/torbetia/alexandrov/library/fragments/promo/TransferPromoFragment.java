/*
 * Lets the user move an already held promo code to this device, or enter it again. The "promoted"
 * setting picks the mode: when it is true, the button calls transfer, which writes to the Firebase
 * Realtime Database; when it is false, the button submits the code through
 * PromotionActivity.enterCode. onComplete clears the local flags after a successful write, and
 * refresh switches the labels to match. The code comes from the arguments set by getInstance.
 */
package com.torbetia.alexandrov.library.fragments.promo;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.PromotionActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.utils.DeviceUtils;
import com.torbetia.alexandrov.library.utils.ToastUtils;
import com.torbetia.alexandrov.library.widget.AppButton;

import java.util.HashMap;
import java.util.Map;

public class TransferPromoFragment extends Fragment implements PromotionActivity.IPromoListener, DatabaseReference.CompletionListener {
	private static final String	INTENT_PARAM_PROMO_CODE		= "promo_code";

	private TextView			m_tvPromo;
	private EditText			m_etPromo;
	private AppButton			m_btnPromo;
	/**
	 * Read from the arguments in onCreateView. Clicks submit this value, not whatever is typed
	 * into m_etPromo.
	 */
	private String				m_promoCode;

	public TransferPromoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_promo_transfer, container, false);
		m_tvPromo = (TextView) result.findViewById(R.id.tv_promo);
		m_etPromo = (EditText) result.findViewById(R.id.et_promo);
		m_btnPromo = (AppButton) result.findViewById(R.id.btn_promo);
		Typeface typeface = StyleManager.getInstance(getActivity()).getTypeface(10);
		m_tvPromo.setTypeface(typeface);
		m_etPromo.setTypeface(typeface);
		m_btnPromo.setTypeface(typeface);
		m_btnPromo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isTransfer()) {
					transfer();
				} else {
					((PromotionActivity) getActivity()).enterCode(m_promoCode, TransferPromoFragment.this);
				}
			}
		});

		Bundle args = getArguments();
		// Requires the Bundle from getInstance; without it this throws.
		m_promoCode = args.getString(INTENT_PARAM_PROMO_CODE);
		refresh();
		return result;
	}

	@Override
	public void onEnterCodeSuccess() {
		// refresh reads "promoted" again, so the labels change only if that setting changed.
		refresh();
	}

	@Override
	public void onEnterCodeFail() {
	}

	@Override
	public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
		((PromotionActivity) getActivity()).showProgress(false);
		if (databaseError == null) {
			LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
			// Removing "promoted" makes isTransfer false, so refresh switches to the enter-code
			// mode.
			settingsManager.remove("registered");
			settingsManager.remove("promoted");
			ToastUtils.showToast(getContext(), R.string.promo_transferred, Toast.LENGTH_SHORT);
			refresh();
		} else {
			ToastUtils.showToast(getContext(), databaseError.toString(), Toast.LENGTH_LONG);
		}
	}

	// Moves the promo code to this device id and clears the device record
	private void transfer() {
		((PromotionActivity) getActivity()).showProgress(true);
		String deviceId = DeviceUtils.getDeviceId(getContext());
		DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
		Map<String, Object> childUpdates = new HashMap<>();
		// Both paths go in one updateChildren call, and the result comes back to onComplete. A
		// null value deletes the device node.
		childUpdates.put("promo/" + deviceId, m_promoCode);
		childUpdates.put("devices/" + deviceId, null);
		databaseReference.updateChildren(childUpdates, this);
	}

	private boolean isTransfer() {
		// Defaults to false when the setting is absent, which selects the enter-code mode.
		return LibraryApplication.getInstance().getSettingsManager().get("promoted", false);
	}

	private void refresh() {
		if (isTransfer()) {
			m_tvPromo.setText(getString(R.string.promo_transfer_before));
			m_btnPromo.setText(getString(R.string.button_promo_transfer));
			m_etPromo.setVisibility(View.GONE);
		} else {
			m_tvPromo.setText(getString(R.string.promo_transfer_after));
			m_btnPromo.setText(getString(R.string.button_promo_enter));
			m_etPromo.setVisibility(View.VISIBLE);
		}
		// The field is always reset to the code from the arguments, discarding any edits.
		m_etPromo.setText(m_promoCode);
	}

	public static TransferPromoFragment getInstance(String promoCode) {
		TransferPromoFragment result = new TransferPromoFragment();
		Bundle args = new Bundle();
		args.putString(INTENT_PARAM_PROMO_CODE, promoCode);
		result.setArguments(args);
		return result;
	}

}

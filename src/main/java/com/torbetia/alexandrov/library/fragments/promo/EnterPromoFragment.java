/*
 * Screen for entering a promo code, limited to three failed attempts per rolling day. Each failure
 * stores its time in the first free settings slot of promo_try_0 to promo_try_2. getRetryCount
 * frees slots older than one day and counts the free ones, and updateRetries shows that count or
 * hides the entry row at zero. A code is submitted through PromotionActivity.enterCode, which
 * answers with onEnterCodeSuccess (clears all slots and leaves) or onEnterCodeFail (uses a slot).
 */
package com.torbetia.alexandrov.library.fragments.promo;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BaseActivity;
import com.torbetia.alexandrov.library.activities.PromotionActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.utils.ContactUtils;
import com.torbetia.alexandrov.library.utils.WidgetUtils;
import com.torbetia.alexandrov.library.widget.AppButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class EnterPromoFragment extends Fragment implements PromotionActivity.IPromoListener, WidgetUtils.ITextLinkListener {
	private LinearLayout	m_llPromoEnter;
	private EditText		m_etPromoEnter;
	private TextView		m_tvPromoRetries;

	public EnterPromoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_promo_enter, container, false);
		m_llPromoEnter = (LinearLayout) result.findViewById(R.id.ll_promo_enter);
		m_etPromoEnter = (EditText) result.findViewById(R.id.et_promo_enter);
		m_tvPromoRetries = (TextView) result.findViewById(R.id.tv_promo_retries);
		Typeface typeface = StyleManager.getInstance(getActivity()).getTypeface(10);

		TextView tvPromoInfo = (TextView) result.findViewById(R.id.tv_promo_info);
		tvPromoInfo.setTypeface(typeface);
		// Links in the description HTML are routed to onClickTextLink.
		WidgetUtils.setTextViewHtml(tvPromoInfo, getString(R.string.label_promo_description), this);

		TextView tvPromoRequest = (TextView) result.findViewById(R.id.tv_promo_request);
		tvPromoRequest.setTypeface(typeface);

		m_tvPromoRetries.setTypeface(typeface);
		m_etPromoEnter.setTypeface(typeface);

		AppButton btnPromoRequest = (AppButton) result.findViewById(R.id.btn_promo_request);
		btnPromoRequest.setTypeface(typeface);
		btnPromoRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactUtils.showContactDialog((BaseActivity) getActivity(), getString(R.string.uri_request_promo));
			}
		});

		AppButton btnPromoEnter = (AppButton) result.findViewById(R.id.btn_promo_enter);
		btnPromoEnter.setTypeface(typeface);
		btnPromoEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = m_etPromoEnter.getText().toString();
				// Empty input is ignored and uses no attempt.
				if (!key.isEmpty()) {
					((PromotionActivity) getActivity()).enterCode(key, EnterPromoFragment.this);
				}
			}
		});

		updateRetries();
		return result;
	}

	@Override
	public void onEnterCodeSuccess() {
		resetRetries();
		// Clears every stored failure before leaving the screen through the back action.
		getActivity().onBackPressed();
	}

	@Override
	public void onEnterCodeFail() {
		// Records the failure first, so the recount below includes it and may hide the entry row.
		decrementRetries();
		updateRetries();
	}

	@Override
	public void onClickTextLink(View textView, String href) {
		switch (href) {
		// Only the "uri" link is handled; other hrefs do nothing.
		case "uri":
			ContactUtils.contactSocial((PromotionActivity) getActivity(), LibraryApplication.getInstance().getAppGroupLink());
		}
	}

	private void updateRetries() {
		int retries = getRetryCount();
		if (0 < retries) {
			String text = getString(R.string.label_promo_remains_retry_count);
			m_tvPromoRetries.setText(String.format(text, retries));
		} else {
			// Once hidden, the entry row is not shown again by this fragment's code until its view
			// is created anew.
			m_llPromoEnter.setVisibility(View.GONE);
			m_tvPromoRetries.setText(R.string.label_promo_no_remains_retry_count);
		}
	}

	private void resetRetries() {
		LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
		settingsManager.remove("promo_try_0");
		settingsManager.remove("promo_try_1");
		settingsManager.remove("promo_try_2");
	}

	// Stores the time of the failed attempt in the first free slot
	private void decrementRetries() {
		Date nowDate = Calendar.getInstance().getTime();
		SimpleDateFormat formatter = createDateFormatter();
		String nowString = formatter.format(nowDate);
		LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
		// When all three slots already hold times, the failure is not recorded.
		if (null == settingsManager.get("promo_try_0")) {
			settingsManager.set("promo_try_0", nowString);
		} else if (null == settingsManager.get("promo_try_1")) {
			settingsManager.set("promo_try_1", nowString);
		} else if (null == settingsManager.get("promo_try_2")) {
			settingsManager.set("promo_try_2", nowString);
		}
	}

	// Counts the slots that are free or whose attempt is older than one day
	private int getRetryCount() {
		Date nowDate = Calendar.getInstance().getTime();
		SimpleDateFormat formatter = createDateFormatter();
		LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
		int result = 0;
		// Expired slots are removed as a side effect, so the result equals the number of empty
		// slots after cleanup. Example: slot 0 set 2 hours ago, slot 1 set 30 hours ago, slot 2
		// empty gives 1 removed and a count of 2.
		if (isTryExpired("promo_try_0", nowDate, settingsManager, formatter)) {
			settingsManager.remove("promo_try_0");
			++result;
		}
		if (isTryExpired("promo_try_1", nowDate, settingsManager, formatter)) {
			settingsManager.remove("promo_try_1");
			++result;
		}
		if (isTryExpired("promo_try_2", nowDate, settingsManager, formatter)) {
			settingsManager.remove("promo_try_2");
			++result;
		}
		return result;
	}

	private boolean isTryExpired(String key, Date nowDate, LibrarySettingsManager settingsManager, SimpleDateFormat formatter) {
		// A missing key counts as free, and so does a string that fails to parse, because result
		// stays true.
		boolean result = true;
		String dateString = (String) settingsManager.get(key);
		if (null != dateString) {
			Date date = null;
			try {
				date = formatter.parse(dateString);
				// Expired once now is at or after the stored time plus 24 hours. Example: stored
				// 10:00, now 10:00 the next day, which is not before the limit, so it has expired.
				result = !nowDate.before(new Date(date.getTime() + TimeUnit.DAYS.toMillis(1)));
			} catch (ParseException e) {
			}
		}
		return result;
	}

	private SimpleDateFormat createDateFormatter() {
		// The same pattern is used for writing and reading the slot times, with the device's
		// default locale and time zone.
		return new SimpleDateFormat("d-MMM-yyyy HH:mm:ss aaa");
	}

	public static EnterPromoFragment getInstance() {
		return new EnterPromoFragment();
	}

}

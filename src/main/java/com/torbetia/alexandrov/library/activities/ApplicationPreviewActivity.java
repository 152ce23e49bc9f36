/*
 * Shows one application record and lets the user open its store page. onCreate reads the record
 * passed by getStartIntent, reloads the stored copy through ApplicationDbHelper, marks it viewed
 * and saves it back, then fills the title, description and cover views. A RESULT_CANCELED result
 * carrying the updated record is set at once, so leaving with back still hands it to the caller.
 * The download button opens the store page and finishes with RESULT_OK. setWallpaper uses a
 * blurred copy of the cover as the background.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.ApplicationDbHelper;
import com.torbetia.alexandrov.library.manager.GraphicsManager;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;
import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class ApplicationPreviewActivity extends TitlebarWallpaperActivity {

	/**
	 * ApplicationsListActivity uses this code both to start this screen and to recognise its
	 * result in onActivityResult.
	 */
	public static final int REQUEST_CODE = 1;

	/**
	 * The same key carries the record into this activity and back out in its result.
	 */
	protected static final String INTENT_PARAM_APPLICATION = "application";

	private Application m_app;
	private Button btnDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras() is only filled when the screen is started through getStartIntent, so that is
		// its precondition.
		Application app = getIntent().getExtras().getParcelable(INTENT_PARAM_APPLICATION);

		ApplicationDbHelper applicationDbHelper = new ApplicationDbHelper();
		// From here on the screen works with the stored copy, not the parcel it was given, and
		// assumes get finds it.
		m_app = applicationDbHelper.get(app);
		m_app.setViewed();
		applicationDbHelper.set(m_app);

		Bundle bundle = new Bundle();
		bundle.putParcelable(INTENT_PARAM_APPLICATION, m_app);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		// Set before any views are built, so every way of leaving without pressing download
		// returns the viewed record.
		setResult(Activity.RESULT_CANCELED, intent);

		setContentView(R.layout.activity_app_preview);
		setTitlebarTitle(R.string.title_preview_book_app);

		Typeface typefaceNormal = StyleManager.getInstance(this).getTypeface(StyleManager.FONT_ID_FORM_FIELD);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setTypeface(typefaceNormal);
		tvTitle.setText(m_app.name);

		Typeface typefaceItalic = StyleManager.getInstance(this).getTypeface(StyleManager.FONT_ID_PREVIEW_DESCRIPTION);

		TextView tvDescription = (TextView) findViewById(R.id.tv_description);
		tvDescription.setTypeface(typefaceItalic);
		tvDescription.setText(m_app.desc);

		// With no cover URL the layout's image view is left as it is.
		if (m_app.cover != null) {
			ImageView ivCover = (ImageView) findViewById(R.id.iv_cover);
			Picasso.get().load(m_app.cover).into(ivCover);
		}

		btnDownload = (Button) findViewById(R.id.btn_download);
		btnDownload.setTypeface(typefaceNormal);
	}

	@Override
	protected void setWallpaper() {
		// Without a cover, no wallpaper is set here.
		if (m_app.cover != null) {
			setWallpaper(Picasso.get().load(m_app.cover).transform(new BlurTransformation(this, GraphicsManager.BLUR_RADIUS_DEFAULT)));
		}
	}

	public void onClickDownload(View v) {
		// The store page opens for the record's url before this screen closes itself.
		PlayMarketUtils.openPlayMarket(this, m_app.url);

		// The result carries the record like the cancelled one, so the caller refreshes the row.
		setResult(Activity.RESULT_OK, getIntent());
		onBackPressed();
	}

	/**
	 * Builds the only intent shape onCreate can read: the record as a Parcelable under
	 * INTENT_PARAM_APPLICATION.
	 */
	public static Intent getStartIntent(Context context, Application application) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(INTENT_PARAM_APPLICATION, application);

		Intent intent = new Intent(context, ApplicationPreviewActivity.class);
		intent.putExtras(bundle);

		return intent;
	}

}

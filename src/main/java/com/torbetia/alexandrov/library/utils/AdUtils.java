/*
 * Manages ad creatives and native ad views. Cover images for stored ads are downloaded into
 * internal storage under random file names, loaded through Picasso, and deleted together with the
 * ad's database row. showNativeAd picks a renderer by the ad object's runtime class (Google,
 * Yandex or Appodeal), inflates that network's layout, binds the ad's assets to its views and
 * makes the result the container's only child. isNativeAdShown and hideNativeAd read and reset
 * that same container.
 */
package com.torbetia.alexandrov.library.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.appodeal.ads.nativead.NativeAdViewNewsFeed;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.AdDbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.widget.button.ActionButtonWidget;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

import java.io.File;
import java.util.UUID;

public class AdUtils
{
	/**
	 * Returns an unstarted Picasso request for the cover file in internal storage, so the caller
	 * chooses the target and any options.
	 */
	public static RequestCreator loadAdCover(Context context, Ad ad)
	{
		FileManager fileManager = FileManager.getInstance();
		File file = fileManager.getFile(ad.fileCover, FileManager.Location.Internal);
		return Picasso.get().load(file);
	}

	/**
	 * Does nothing when a cover file name is already recorded, so repeated calls download only
	 * once. A null result from downloadFile is taken as success and records the new name, and any
	 * other result removes the file of that name. Returns whether a cover file name is now set.
	 */
	public static boolean downloadAd(Ad ad)
	{
		if (ad.fileCover == null)
		{
			FileManager fileManager = FileManager.getInstance();
			// A random UUID gives each cover a distinct name, so covers of different ads do not
			// overwrite each other.
			String fileName = UUID.randomUUID().toString() + ".png";
			if (fileManager.downloadFile(ad.urlCover, fileName, null, FileManager.Location.Internal) == null)
			{
				ad.fileCover = fileName;
			}
			else
			{
				try
				{
					fileManager.deleteFile(fileName);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return ad.fileCover != null;
	}

	/**
	 * The database row is removed first. A failure while deleting the cover file is only logged
	 * and leaves that removal in place.
	 */
	public static void deleteAd(Ad ad)
	{
		AdDbHelper dbHelper = new AdDbHelper();
		dbHelper.delete(ad);
		try
		{
			if (ad.fileCover != null)
			{
				FileManager fileManager = FileManager.getInstance();
				fileManager.deleteFile(ad.fileCover, FileManager.Location.Internal);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean isNativeAdShown(LinearLayout container)
	{
		// A container counts as showing an ad when it has any child, since the show methods clear
		// it and add a single ad view.
		return container != null && container.getChildCount() != 0;
	}

	public static void hideNativeAd(LinearLayout container, TextView textLabel)
	{
		if (container != null)
		{
			// Clears the ad view and hides its label with GONE, so the label takes no space.
			container.removeAllViews();
			textLabel.setVisibility(View.GONE);
		}
	}

	public static void showNativeAd(Context context, LinearLayout container, TextView textLabel, Object ad)
	{
		// An ad of any other type leaves the container and label unchanged.
		if (ad instanceof NativeAd)
		{
			showGoogleNative(context, container, (NativeAd) ad);
		}
		else if (ad instanceof com.yandex.mobile.ads.nativeads.NativeAd)
		{
			showYandexNative(context, container, (com.yandex.mobile.ads.nativeads.NativeAd) ad, textLabel);
		}
		else if (ad instanceof com.appodeal.ads.NativeAd)
		{
			showAppodealNative(context, container, (com.appodeal.ads.NativeAd) ad, textLabel);
		}
	}

	private static void showAppodealNative(Context context, LinearLayout container, com.appodeal.ads.NativeAd ad,
	                                       TextView textLabel)
	{
		if (container != null)
		{
			// Inflated without a parent. registerView hands the ad to the Appodeal view, which
			// fills in its own assets.
			NativeAdViewNewsFeed adView = (NativeAdViewNewsFeed) LayoutInflater.from(context).inflate(R.layout.ad_native_appodeal,
					null);
			// The container is cleared only after the new view is ready, then the label is shown
			// above it.
			adView.registerView(ad);
			adView.setVisibility(View.VISIBLE);
			container.removeAllViews();
			container.addView(adView);
			textLabel.setVisibility(View.VISIBLE);
		}
	}

	private static void showGoogleNative(Context context, LinearLayout container, NativeAd ad)
	{
		if (container != null)
		{
			NativeAdView nativeAdView = (NativeAdView) LayoutInflater.from(context).inflate(R.layout.ad_native_google, null);
			nativeAdView.setMediaView((MediaView) nativeAdView.findViewById(R.id.mv_media));
			TextView tvHeadline = (TextView) nativeAdView.findViewById(R.id.tv_headline);
			tvHeadline.setText(ad.getHeadline());
			nativeAdView.setHeadlineView(tvHeadline);
			TextView tvBody = (TextView) nativeAdView.findViewById(R.id.tv_body);
			tvBody.setText(ad.getBody());
			// Each missing optional asset hides its view with INVISIBLE, which keeps its space so
			// the layout does not shift.
			tvBody.setVisibility(ad.getBody() != null ? View.VISIBLE : View.INVISIBLE);
			nativeAdView.setBodyView(tvBody);
			ImageView ivIcon = (ImageView) nativeAdView.findViewById(R.id.iv_icon);
			ivIcon.setImageDrawable(ad.getIcon() != null ? ad.getIcon().getDrawable() : null);
			ivIcon.setVisibility(ad.getIcon() != null ? View.VISIBLE : View.INVISIBLE);
			nativeAdView.setIconView(ivIcon);
			TextView tvPrice = (TextView) nativeAdView.findViewById(R.id.tv_price);
			tvPrice.setText(ad.getPrice());
			tvPrice.setVisibility(ad.getPrice() != null ? View.VISIBLE : View.INVISIBLE);
			nativeAdView.setPriceView(tvPrice);
			TextView tvStore = (TextView) nativeAdView.findViewById(R.id.tv_store);
			tvStore.setText(ad.getStore());
			tvStore.setVisibility(ad.getStore() != null ? View.VISIBLE : View.INVISIBLE);
			nativeAdView.setStoreView(tvStore);
			LinearLayout llPayment = (LinearLayout) nativeAdView.findViewById(R.id.ll_payment);
			// The payment row is removed with GONE only when both price and store are null.
			llPayment.setVisibility(ad.getPrice() != null || ad.getStore() != null ? View.VISIBLE : View.GONE);
			RatingBar ratingBar = (RatingBar) nativeAdView.findViewById(R.id.rb_star_rate);
			Double starRate = ad.getStarRating();
			// A null rating is set as 0 stars while the bar itself is hidden.
			ratingBar.setRating(starRate != null ? starRate.floatValue() : 0);
			ratingBar.setVisibility(starRate != null ? View.VISIBLE : View.INVISIBLE);
			nativeAdView.setStarRatingView(ratingBar);
			TextView tvAdvertiser = (TextView) nativeAdView.findViewById(R.id.tv_advertiser);
			tvAdvertiser.setText(ad.getAdvertiser());
			tvAdvertiser.setVisibility(ad.getAdvertiser() != null ? View.VISIBLE : View.INVISIBLE);
			nativeAdView.setAdvertiserView(tvAdvertiser);
			ActionButtonWidget actionButtonWidget = (ActionButtonWidget) nativeAdView.findViewById(R.id.btn_call_to_action);
			actionButtonWidget.setText(ad.getCallToAction());
			actionButtonWidget.setVisibility(ad.getCallToAction() != null ? View.VISIBLE : View.INVISIBLE);
			nativeAdView.setCallToActionView(actionButtonWidget);
			// All asset views are registered on the NativeAdView before setNativeAd, which links
			// the ad to them.
			nativeAdView.setNativeAd(ad);
			container.removeAllViews();
			// Label visibility is not changed by this renderer, since it receives no label.
			container.addView(nativeAdView);
		}
	}

	private static void showYandexNative(Context context, LinearLayout container,
	                                     com.yandex.mobile.ads.nativeads.NativeAd ad, TextView textLabel)
	{
		// Inflated with the container as parent but with attachToRoot false, so the container's
		// layout params apply while the view is added only after the old views are cleared.
		NativeAdView nativeAdView = (NativeAdView) LayoutInflater.from(context).inflate(R.layout.ad_native_yandex, container,
				false);
		// The Yandex binder maps its own asset names onto the shared ids; the store view serves as
		// the domain view, and the rating view is passed without a cast.
		ad.bindNativeAd(new NativeAdViewBinder.Builder(nativeAdView)
				.setTitleView((TextView) nativeAdView.findViewById(R.id.tv_headline))
				.setBodyView((TextView) nativeAdView.findViewById(R.id.tv_body))
				.setCallToActionView((TextView) nativeAdView.findViewById(R.id.btn_call_to_action))
				.setIconView((ImageView) nativeAdView.findViewById(R.id.iv_icon))
				.setMediaView((com.yandex.mobile.ads.nativeads.MediaView) nativeAdView.findViewById(R.id.mv_media))
				.setPriceView((TextView) nativeAdView.findViewById(R.id.tv_price))
				.setDomainView((TextView) nativeAdView.findViewById(R.id.tv_store))
				.setRatingView(nativeAdView.findViewById(R.id.rb_star_rate))
				.build());
		container.removeAllViews();
		container.addView(nativeAdView);
		// A null label is allowed here and simply skipped.
		if (textLabel != null)
		{
			textLabel.setVisibility(View.VISIBLE);
		}
	}
}

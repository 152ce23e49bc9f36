package com.torbetia.alexandrov.library.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.manager.GraphicsManager;

import jp.wasabeef.picasso.transformations.BlurTransformation;

/**
 * Activity whose window background is the application wallpaper. The wallpaper is applied after
 * the content is set, so subclasses may prepare their fields before calling setContentView.
 */
public class WallpaperActivity extends BaseActivity {

    // Picasso keeps only a weak reference to a Target
    private Target m_wallpaperTarget;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        setWallpaper();
    }

    protected void setWallpaper() {
        setWallpaper(transformWallpaper(LibraryApplication.getInstance().loadWallpaper()));
    }

    protected void setWallpaper(RequestCreator requestCreator) {
        // Each call replaces the field, so only the latest request keeps a strong reference to its
        // target.
        m_wallpaperTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Picasso's centerCrop needs a resize. The bitmap is scaled to cover the screen, for
        // example 1080x1920 px, then cropped so it is not distorted.
        requestCreator.resize(metrics.widthPixels, metrics.heightPixels).centerCrop().into(m_wallpaperTarget);
    }

    /**
     * Subclasses override this to change or drop the blur.
     */
    protected RequestCreator transformWallpaper(RequestCreator requestCreator) {
        return requestCreator.transform(new BlurTransformation(this, GraphicsManager.BLUR_RADIUS_DEFAULT));
    }
}

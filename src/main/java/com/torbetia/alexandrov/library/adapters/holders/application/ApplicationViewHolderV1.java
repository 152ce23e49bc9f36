/*
 * Variant of an app row whose cover is fitted to the logo view's measured size and masked by the
 * outline of a background drawable. The cover is blurred when the app is installed. setLogo first
 * shows the background drawable, then loads at once if the view has a size, or waits for its first
 * layout. loadLogo starts a Picasso request into a Target kept in m_target, and onBitmapLoaded
 * draws the masked result and clears the field. setFlags shows the "new" or "installed" marker and
 * hides each with INVISIBLE, so the layout keeps its space.
 */
package com.torbetia.alexandrov.library.adapters.holders.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.torbetia.alexandrov.library.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class ApplicationViewHolderV1 extends ApplicationViewHolder {
    protected ImageView ivInstalled;
    /**
     * Holds the pending request's Target. Picasso keeps only a weak reference to a Target, so
     * without this field it could be collected before the bitmap arrives.
     */
    private Target m_target;

    public ApplicationViewHolderV1(View view, Typeface typeface) {
        super(view, typeface);
        ivInstalled = view.findViewById(R.id.iv_installed);
    }

    protected void setLogo(final Context context) {
        // Shown as the placeholder until the cover has been loaded and masked.
        ivLogo.setImageResource(R.drawable.item_v1_image_background);
        int width = ivLogo.getMeasuredWidth();
        int height = ivLogo.getMeasuredHeight();
        if(width > 0 && height > 0) {
            loadLogo(context, width, height);
        }else{
            ivLogo.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    // The size is taken from the new layout bounds, because the measured size was
                    // still 0 when setLogo ran.
                    loadLogo(context, right - left, bottom - top);
                }
            });
        }
    }

    protected void setFlags() {
        ivNew.setVisibility((m_app.isViewed() || m_app.isInstalled())?View.INVISIBLE:View.VISIBLE);
        if(m_app.isInstalled()){
            ivInstalled.setVisibility(View.VISIBLE);
        }else{
            ivInstalled.setVisibility(View.INVISIBLE);
        }
    }

    protected void push(final Context context) {
        vItem.setBackgroundColor(context.getResources().getColor(R.color.itemBackPushedV1));
        new Handler().postDelayed(new Runnable() {
            public void run() {
                vItem.setBackgroundColor(context.getResources().getColor(R.color.itemBackV1));
            }
        }, 200);
    }

    private void loadLogo(final Context context, int width, int height){
        // A cover still coming for the app this row showed before is not wanted any more
        if (m_target != null) {
            Picasso.get().cancelRequest(m_target);
        }
        m_target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom from) {
                try {
                    // A new bitmap the size of the loaded one is the surface that the mask is
                    // drawn on.
                    Bitmap output = Bitmap.createBitmap(loadedBitmap.getWidth(), loadedBitmap.getHeight(), loadedBitmap.getConfig());
                    Canvas canvas = new Canvas(output);
                    final Paint paint = new Paint();

                    Drawable drawable = context.getResources().getDrawable(R.drawable.item_v1_image_background);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);

                    // SRC_IN keeps the cover's pixels only where the drawable has painted, using
                    // the drawable's alpha there, so the cover takes the drawable's outline.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(loadedBitmap, 0, 0, paint);

                    loadedBitmap = output;
                }catch (OutOfMemoryError e){
                    // loadedBitmap = original
                }
                // If the copy could not be allocated, the cover is shown without the mask.
                ivLogo.setImageBitmap(loadedBitmap);
                // Clearing the field after delivery means the next loadLogo has nothing to cancel.
                m_target = null;
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        try {
            // Installed apps get a blurred cover. Otherwise the same request is made without the
            // blur.
            if(m_app.isInstalled()) {
                Picasso.get()
                        .load(m_app.cover)
                        .transform(new BlurTransformation(context, 10))
                        .resize(width, height)
                        .centerCrop()
                        .into(m_target);
            }else{
                Picasso.get()
                        .load(m_app.cover)
                        .resize(width, height)
                        .centerCrop()
                        .into(m_target);
            }
        } catch (IllegalArgumentException e){
            // The exception from a rejected request is only printed, and the placeholder stays.
            e.printStackTrace();
        }
    }
}

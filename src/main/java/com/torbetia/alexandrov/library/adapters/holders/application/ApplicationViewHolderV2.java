/*
 * Variant of an app row with a fixed height set by the caller and a cover fitted to the logo view,
 * blurred for installed apps. It shows "new" and "installed" markers and gives no press feedback.
 * setLogo loads at once when the logo view has a measured size, otherwise after its first layout.
 * Picasso loads straight into the ImageView, so no Target field is needed to keep the request
 * alive.
 */
package com.torbetia.alexandrov.library.adapters.holders.application;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.torbetia.alexandrov.library.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class ApplicationViewHolderV2 extends ApplicationViewHolder {
    protected ImageView ivInstalled;
    private Target m_target;

    public ApplicationViewHolderV2(View view, int height) {
        // No typeface is passed on, so the base class receives null for it.
        super(view, null);
        ivInstalled = view.findViewById(R.id.iv_installed);

        // The root view's layout params are changed in place. If the view has no layout params
        // yet, this line throws a NullPointerException.
        view.getLayoutParams().height = height;
    }

    protected void setLogo(final Context context) {
        int width = ivLogo.getMeasuredWidth();
        int height = ivLogo.getMeasuredHeight();
        // A size of 0 means layout has not run yet, and resize needs real dimensions.
        if(width > 0 && height > 0) {
            loadLogo(context, width, height);
        }else{
            ivLogo.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    loadLogo(context, right - left, bottom - top);
                }
            });
        }
    }

    protected void setFlags() {
        // INVISIBLE rather than GONE keeps each marker's space, so the row layout does not shift.
        ivNew.setVisibility((m_app.isViewed() || m_app.isInstalled())?View.INVISIBLE:View.VISIBLE);
        if(m_app.isInstalled()){
            ivInstalled.setVisibility(View.VISIBLE);
        }else{
            ivInstalled.setVisibility(View.INVISIBLE);
        }
    }

    private void loadLogo(final Context context, int width, int height){
        try {
            if(m_app.isInstalled()) {
                Picasso.get()
                        .load(m_app.cover)
                        .transform(new BlurTransformation(context, 10))
                        .resize(width, height)
                        .centerCrop()
                        .into(ivLogo);
            }else{
                Picasso.get()
                        .load(m_app.cover)
                        .resize(width, height)
                        .centerCrop()
                        .into(ivLogo);
            }
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    /**
     * Rows of this kind give no visual response to a press.
     */
    @Override
    protected void push(Context context) {
        //do nothing
    }
}

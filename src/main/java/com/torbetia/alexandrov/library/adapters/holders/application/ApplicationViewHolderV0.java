/*
 * Variant of an app row that shows the cover as a 200x200 center-cropped logo. It shows a "new"
 * marker for apps that are neither viewed nor installed, and gives a brief shade when pressed.
 */
package com.torbetia.alexandrov.library.adapters.holders.application;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;

import com.squareup.picasso.Picasso;

public class ApplicationViewHolderV0 extends ApplicationViewHolder {
    public ApplicationViewHolderV0(View view, Typeface typeface) {
        super(view, typeface);
    }

    protected void setLogo(Context context) {
        if(m_app.cover!=null) {
            try {
                Picasso.get()
                        .load(m_app.cover)
                        .resize(200, 200)
                        .centerCrop()
                        .into(ivLogo);
            } catch (IllegalArgumentException e){
                // Picasso rejects some arguments with this exception. The error is only printed,
                // and the logo view keeps what it already shows.
                e.printStackTrace();
            }
        }
    }

    protected void setFlags(){
        if(!m_app.isViewed() && !m_app.isInstalled()){
            ivNew.setVisibility(View.VISIBLE);
        }else{
            ivNew.setVisibility(View.GONE);
        }
    }

    protected void push(Context context){
        // Both shades are the same gray with different alpha, 0x80 while pressed and 0xa6
        // afterwards, so the pressed row is more see-through.
        vItem.setBackgroundColor(Color.parseColor("#80303030"));
        new Handler().postDelayed(new Runnable() {
            public void run() {
                vItem.setBackgroundColor(Color.parseColor("#a6303030"));
            }
        }, 200);
    }
}

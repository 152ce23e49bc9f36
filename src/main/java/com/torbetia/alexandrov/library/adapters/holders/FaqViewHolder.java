/*
 * Binds one FAQ row: a question that opens or closes an answer panel, with an optional image, when
 * tapped. The constructor looks up the views, applies the two typefaces and installs one click
 * listener that flashes the row and toggles the answer. setContent is called for each item shown
 * and always leaves the row closed. Whether the row is open is read from the answer panel's
 * visibility, not kept in a field, so expandAnswer and collapseAnswer are the only places that
 * change it.
 */
package com.torbetia.alexandrov.library.adapters.holders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.FaqActivity;
import com.torbetia.alexandrov.library.adapters.FaqAdapter;
import com.torbetia.alexandrov.library.utils.WidgetUtils;
import com.squareup.picasso.Picasso;

public class FaqViewHolder {
    private Context m_context;

    private ImageView ivArrow;
    private TextView tvQuestion;
    private LinearLayout llAnswer;
    private TextView tvAnswer;
    private ImageView ivAnswer;

    public FaqViewHolder(View view, Typeface typeface, Typeface answerTypeface) {
        ivArrow = view.findViewById(R.id.iv_arrow);
        tvQuestion = view.findViewById(R.id.tv_question);
        llAnswer = view.findViewById(R.id.ll_answer);
        tvAnswer = view.findViewById(R.id.tv_answer);
        ivAnswer = view.findViewById(R.id.iv_answer);

        tvQuestion.setTypeface(typeface);
        tvAnswer.setTypeface(answerTypeface);

        final LinearLayout llItem = view.findViewById(R.id.ll_item);
        // Read once here so the flash can later restore the row's own color, whatever item the
        // holder is showing by then.
        final int colorBack = WidgetUtils.getBackgroundColor(llItem);
        llItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                llItem.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.itemBackPushedV0));
                // The Handler posts to the looper of the thread that built the holder, normally
                // the UI thread, and after 200 ms the pushed color is replaced by the saved one.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        llItem.setBackgroundColor(colorBack);
                    }
                }, 200);
                if (isExpanded()) {
                    collapseAnswer();
                } else {
                    expandAnswer();
                }
            }
        });
    }

    public void setContent(final FaqActivity activity, final FaqAdapter.FaqItem faqItem){
        m_context = activity;
        tvQuestion.setText(faqItem.question);
        WidgetUtils.setTextViewHtml(tvAnswer, faqItem.answer, activity);
        if(faqItem.imageId != 0){
            ivAnswer.setVisibility(View.VISIBLE);
            // A width of 0 means the view has not been laid out yet, and setImage needs a real
            // width to scale the picture.
            if(ivAnswer.getWidth() != 0){
                setImage(activity, faqItem.imageId);
            }else{
                ivAnswer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Once is enough, and a recycled row must not load this item's image
                        view.removeOnLayoutChangeListener(this);
                        setImage(activity, faqItem.imageId);
                    }
                });
            }
        }else{
            ivAnswer.setVisibility(View.GONE);
        }
        // Rows are reused, so an answer left open by the previous item is closed here.
        collapseAnswer();
    }

    /**
     * Resizes the drawable resource to the view's current width and keeps its aspect ratio. For a
     * 600 px wide view and a 300x200 bitmap, the height is 600*200/300 = 400. The full bitmap is
     * decoded only to read its size, and Picasso does the actual loading.
     */
    private void setImage(Context context, int id){
        //size to resize to
        int resizeWidth = ivAnswer.getWidth();

        //calculate ratio of new width to calculate new height
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        int resizeHeight = (resizeWidth * bitmap.getHeight()) / bitmap.getWidth();

        Picasso.get()
                .load(id)
                .resize(resizeWidth, resizeHeight)
                .into(ivAnswer);
    }

    private boolean isExpanded(){
        return llAnswer.getVisibility() == View.VISIBLE;
    }

    private void expandAnswer() {
        ivArrow.setImageResource(R.drawable.ic_expand_less_white_24px);
        llAnswer.setVisibility(View.VISIBLE);
    }

    private void collapseAnswer() {
        llAnswer.setVisibility(View.GONE);
        ivArrow.setImageResource(R.drawable.ic_expand_more_white_24px);
    }
}

package com.torbetia.alexandrov.library.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public class WidgetUtils {
    public interface ITextLinkListener {
        void onClickTextLink(View view, String link);
    }

    /**
     * On API 23 and above this uses the builder, the text's full range, and the same settings as
     * the old constructor.
     */
    public static StaticLayout createStaticLayout(CharSequence text, TextPaint paint, int width, Layout.Alignment alignment,
                                                  float spacingMult, float spacingAdd, boolean includePad) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The two APIs take the spacing arguments in opposite orders: the builder's
            // setLineSpacing takes (add, mult), while the constructor takes (mult, add).
            return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(alignment)
                    .setLineSpacing(spacingAdd, spacingMult)
                    .setIncludePad(includePad)
                    .build();
        }

        return new StaticLayout(text, paint, width, alignment, spacingMult, spacingAdd, includePad);
    }

    /**
     * The colour of a plain colour background, or transparent for any other background.
     */
    public static int getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        // A null background also fails this check, so it gives transparent, as a gradient or image
        // does.
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background).getColor();
        }

        return Color.TRANSPARENT;
    }

    /**
     * Shows the HTML with clickable links. With a listener, a link click passes its href to the
     * listener instead of opening it.
     */
    public static void setTextViewHtml(TextView textView, String html, final ITextLinkListener listener) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The legacy mode keeps the old single-argument parsing on API 24 and above.
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(html);
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        if (listener != null) {
            // getSpans returns an array taken before the loop, so the ClickableSpans added inside
            // it are not visited.
            for (final URLSpan urlSpan : builder.getSpans(0, builder.length(), URLSpan.class)) {
                int start = builder.getSpanStart(urlSpan);
                int end = builder.getSpanEnd(urlSpan);
                int flags = builder.getSpanFlags(urlSpan);
                // Each URLSpan is replaced over the same range and with the same flags, so the
                // link text and its styling stay where they were. Only the click action changes.
                builder.removeSpan(urlSpan);
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        listener.onClickTextLink(view, urlSpan.getURL());
                    }
                }, start, end, flags);
            }
        }

        textView.setText(builder);
        // Without this movement method, taps never reach the link spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

package com.torbetia.alexandrov.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;

/**
 * Button over the book list that opens the last read book; it shows that book's title and authors.
 */
public class LastOpenedButton extends FrameLayout {
    private final TextView tvTitle;
    private final TextView tvAuthors;

    /**
     * The layout is inflated with attach true, so its views become children of this frame and
     * findViewById finds them.
     */
    public LastOpenedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_last_opened_button, this, true);

        TextView tvLabel = findViewById(R.id.tv_last_opened_label);
        tvTitle = findViewById(R.id.tv_last_opened_title);
        tvAuthors = findViewById(R.id.tv_last_opened_authors);

        // Each text gets its own font role: the label uses the control font, while the title and
        // authors use the book fonts.
        StyleManager styleManager = StyleManager.getInstance(context);
        tvLabel.setTypeface(styleManager.getTypeface(StyleManager.FONT_ID_CONTROL));
        tvTitle.setTypeface(styleManager.getTypeface(StyleManager.FONT_ID_BOOK_TITLE));
        tvAuthors.setTypeface(styleManager.getTypeface(StyleManager.FONT_ID_BOOK_AUTHOR));
    }

    /**
     * bookInfo must not be null. The title and authors are shown exactly as stored.
     */
    public void setInfo(BookInfo bookInfo) {
        tvTitle.setText(bookInfo.title);
        tvAuthors.setText(bookInfo.authors);
    }
}

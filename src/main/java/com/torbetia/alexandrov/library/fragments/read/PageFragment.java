package com.torbetia.alexandrov.library.fragments.read;

import android.os.Bundle;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.ViewParams;
import com.torbetia.alexandrov.library.text.NoteSpan;
import com.torbetia.alexandrov.library.utils.AdUtils;

/**
 * One page of the book in the BookReadFragment pager. The position after the last page is the end
 * of the book, which also holds the native ad.
 */
public class PageFragment extends Fragment {

    /**
     * Pager position; the page count and above stand for the end page.
     */
    private static final String ARG_POSITION = "position";

    private TextView m_tvPage;
    private LinearLayout m_llAd;
    private TextView m_tvAdLabel;
    private float m_touchX;
    private float m_touchY;

    public static PageFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);

        PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page, container, false);
        // Always a child of BookReadFragment, which gives the view params; the book comes from the
        // activity.
        BookReadFragment reader = (BookReadFragment) getParentFragment();
        Book book = ((BookReadActivity) getActivity()).m_book;
        int position = getArguments().getInt(ARG_POSITION);

        m_tvPage = view.findViewById(R.id.tv_page);
        // Positions from the page count on show the end of the book.
        if (position < book.getPagesCount()) {
            // A page restored before the reader knows its page size stays empty; showBook replaces it
            if (reader.m_viewParams != null) {
                ViewParams viewParams = reader.m_viewParams;
                m_tvPage.setTypeface(viewParams.m_textPaint.getTypeface());
                m_tvPage.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewParams.m_fontSize);
                // Spacing and padding come from the params the book was laid out with, so the text
                // fits the page as measured.
                m_tvPage.setLineSpacing(viewParams.m_lineSpacingExtra, viewParams.m_lineSpacingMultiplier);
                m_tvPage.setIncludeFontPadding(viewParams.m_includeFontPadding);
                m_tvPage.setText(book.getPageText(position));
            }
            // Only records where the touch was; returning false leaves the click to the view.
            m_tvPage.setOnTouchListener((v, event) -> {
                m_touchX = event.getX();
                m_touchY = event.getY();
                return false;
            });
            m_tvPage.setOnClickListener(v -> onPageClick());
        }
        else {
            view.findViewById(R.id.ll_end).setVisibility(View.VISIBLE);
            m_llAd = view.findViewById(R.id.ll_ad);
            m_tvAdLabel = view.findViewById(R.id.tv_ad_label);
            view.setOnClickListener(v -> reader.toggleToolbar());

            // Registered so setAd can reach this page; cleared in onDestroyView.
            reader.m_endPage = this;
            // Shows the ad held by the reader, or leaves the frame empty when it is null.
            showAd(reader.m_ad);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        BookReadFragment reader = (BookReadFragment) getParentFragment();
        // Cleared only while still registered, since a newer end page may have taken its place.
        if (reader.m_endPage == this) {
            reader.m_endPage = null;
        }

        super.onDestroyView();
    }

    /**
     * Only for the end page, where m_llAd and m_tvAdLabel are set.
     */
    void showAd(Object ad) {
        m_llAd.removeAllViews();
        m_tvAdLabel.setVisibility(View.GONE);
        if (ad != null) {
            AdUtils.showNativeAd(getContext(), m_llAd, m_tvAdLabel, ad);
        }
    }

    // A tap on a note reference opens the note; any other tap shows or hides the toolbar
    private void onPageClick() {
        BookReadFragment reader = (BookReadFragment) getParentFragment();
        // Character under the last touch; a note span covering it is the tapped note.
        int offset = m_tvPage.getOffsetForPosition(m_touchX, m_touchY);
        NoteSpan[] notes = SpannableString.valueOf(m_tvPage.getText()).getSpans(offset, offset, NoteSpan.class);
        if (notes.length > 0) {
            // The first note found is opened when spans overlap.
            notes[0].onClick(m_tvPage);
        }
        else {
            reader.toggleToolbar();
        }
    }
}

package com.torbetia.alexandrov.library.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.FaqActivity;
import com.torbetia.alexandrov.library.adapters.holders.FaqViewHolder;
import com.torbetia.alexandrov.library.manager.StyleManager;

import java.util.List;

/**
 * Список вопросов и ответов
 */

public class FaqAdapter extends BaseAdapter
{
    public static class FaqItem
    {
        public String question;
        public String answer;   // HTML
        public int imageId;     // 0 - без картинки

        public FaqItem()
        {
        }
    }

    private final FaqActivity m_activity;
    private final List<FaqItem> m_items;
    private final Typeface m_typefaceQuestion;
    private final Typeface m_typefaceAnswer;

    public FaqAdapter(FaqActivity activity, List<FaqItem> items)
    {
        m_activity = activity;
        // The list is held by reference, not copied; later changes show after
        // notifyDataSetChanged.
        m_items = items;

        StyleManager styleManager = StyleManager.getInstance(activity);
        m_typefaceQuestion = styleManager.getTypeface(StyleManager.FONT_ID_FAQ_QUESTION);
        m_typefaceAnswer = styleManager.getTypeface(StyleManager.FONT_ID_FAQ_ANSWER);
    }

    @Override
    public int getCount()
    {
        return m_items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return m_items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position is the id, so ids are not stable when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FaqViewHolder viewHolder;
        // A holder is created only for a newly inflated row and stored in its tag; recycled rows
        // reuse it.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(m_activity).inflate(R.layout.item_faq, parent, false);
            viewHolder = new FaqViewHolder(convertView, m_typefaceQuestion, m_typefaceAnswer);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (FaqViewHolder)convertView.getTag();
        }

        // A recycled row still shows its previous item, so the content is bound on every call.
        viewHolder.setContent(m_activity, m_items.get(position));

        return convertView;
    }
}

/*
 * Shows books in an expandable list. Each group header is a name from getGroupNames, and each
 * child is a row of up to m_booksInRow books from that group. setBooks builds the groups from the
 * book array, cuts each group into rows and redraws. sort reorders the groups and the books inside
 * them, then cuts the rows again. Subclasses choose the grouping and may replace the header
 * holder. setBookRowParams only stores its values; they shape rows on the next split and child
 * holders inflated afterwards.
 */
package com.torbetia.alexandrov.library.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.GroupTitleViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.book.BookRowGroupViewHolder;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Вид для списка книг с разбиением на группы
 */

public abstract class GroupListAdapter extends BaseExpandableListAdapter
{
    // Группа книг
    public static class Group implements Comparable
    {
        public Group(String name)
        {
            this.name = name;
        }

        /**
         * Equality, hash and ordering all use the name alone, so the book lists play no part.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof Group)
            {
                Group g = (Group)obj;
                return name.equals(g.name);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return name.hashCode();
        }

        /**
         * Uses String order, which is case-sensitive. An argument that is not a Group throws
         * ClassCastException.
         */
        @Override
        public int compareTo(Object o)
        {
            return name.compareTo(((Group)o).name);
        }

        /**
         * rows is rebuilt from books by splitBooksIntoRows and holds the same BookInfo objects.
         */
        BookInfoArray books = new BookInfoArray(); // Исходный массив книг
        public ArrayList<BookInfoArray> rows = new ArrayList<>();  // Книги, разбитые на строки
        String name;                               // Название группы
    }

    // Ширина строки с книгами (с учетом разделителей)
    int m_rowWidth = -1;

    // Количество книг в одной строке
    int m_booksInRow = 2;

    // Массив групп
    public ArrayList<Group> m_groups = new ArrayList<>();

    // Фрагмент, в котором отображается адаптер, и его слушатель
    ListFragment m_fragment;
    ListFragment.IListFragmentActivity m_listener;
    Typeface m_typeface;

    GroupListAdapter(ListFragment fragment, ListFragment.IListFragmentActivity listener)
    {
        m_fragment = fragment;
        m_listener = listener;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return m_groups.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return m_groups.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Ids are plain positions and hasStableIds is false, so ids shift when sort reorders the
        // groups.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // Получаем ViewHolder с помощью паттерна ViewHolder
        GroupTitleViewHolder groupTitleViewHolder;
        // A recycled view already carries its holder in the tag. A new view gets one from the
        // overridable factory.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(m_fragment.getContext()).inflate(R.layout.item_group_title, parent, false);
            groupTitleViewHolder = createGroupTitleViewHolder(convertView);
            convertView.setTag(groupTitleViewHolder);
        }
        else
        {
            groupTitleViewHolder = (GroupTitleViewHolder)convertView.getTag();
        }

        // Устанавливаем данные на ViewHolder
        groupTitleViewHolder.setContent(m_groups.get(groupPosition).name, isExpanded);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Positions past the end answer zero instead of throwing.
        return groupPosition < m_groups.size() ? m_groups.get(groupPosition).rows.size() : 0;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return m_groups.get(groupPosition).rows.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // Получаем ViewHolder с помощью паттерна ViewHolder
        BookRowGroupViewHolder viewHolder;
        // Row width and books per row reach a holder only when its view is first inflated.
        // Recycled views are just rebound with setContent.
        if (convertView == null)
        {
            View v = LayoutInflater.from(m_fragment.getContext()).inflate(R.layout.item_book_row, parent, false);
            viewHolder = new BookRowGroupViewHolder(v, m_fragment, m_listener, m_rowWidth, m_booksInRow);
            v.setTag(viewHolder);
            convertView = v;
        }
        else
        {
            viewHolder = (BookRowGroupViewHolder)convertView.getTag();
        }

        // Устанавливаем данные на ViewHolder
        viewHolder.setContent(m_groups.get(groupPosition).rows.get(childPosition));

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    // Устанавливаем книги в адаптер
    public void setBooks(BookInfoArray books)
    {
        // Формируем группы
        fillGroups(books);

        // Формируем массив строк с книгами
        splitBooksIntoRows();

        // Уведомляем об обновлении данных
        notifyDataSetChanged();
    }

    // Обновляем информацию о книге
    public void refreshBook(BookInfo book)
    {
        // Получаем обновленную информацию о книге из БД
        BookInfoDbHelper dbHelper = new BookInfoDbHelper();
        // Reads the book again through the helper. indexOf then finds a matching entry in each
        // group using BookInfo's equals.
        BookInfo bi = dbHelper.get(book);

        // Обновляем данные
        for (int i = 0; i < m_groups.size(); i++)
        {
            Group item = m_groups.get(i);
            int index = item.books.indexOf(bi);
            if (index >= 0)
            {
                // fillGroups adds the same BookInfo object to every group that names it, and rows
                // share those objects. Updating it in place through the first match therefore
                // reaches all its appearances without re-splitting.
                item.books.get(index).copyParams(bi);
                break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Groups go by name and are reversed when descending. Books in each group go by sortByCycle in
     * the same direction. Rows are rebuilt because they hold the old order.
     */
    public void sort(boolean ascending)
    {
        // Сортируем группы
        Collections.sort(m_groups);
        if (!ascending)
            Collections.reverse(m_groups);

        // Сортируем книги в каждой группе
        for (Group g : m_groups)
            g.books.sortByCycle(ascending);

        // Формируем массив строк с книгами
        splitBooksIntoRows();

        notifyDataSetChanged();
    }

    // Устанавливаем ширину строки и количество книг в одной строке
    public void setBookRowParams(int rowWidth, int booksInRow)
    {
        // Nothing is regrouped or redrawn here.
        m_rowWidth = rowWidth;
        m_booksInRow = booksInRow;
    }

    // Раскладываем книги по группам с названиями из getGroupNames, в порядке их появления
    private void fillGroups(BookInfoArray books)
    {
        // LinkedHashMap keeps groups in the order their names first appear. A book with several
        // names joins each group, a book with no names joins none, and a name repeated for one
        // book adds that book twice.
        Map<String, Group> groups = new LinkedHashMap<>();
        for (BookInfo book : books)
        {
            for (String name : getGroupNames(book))
            {
                Group group = groups.get(name);
                if (group == null)
                {
                    group = new Group(name);
                    groups.put(name, group);
                }
                group.books.add(book);
            }
        }
        // The old groups are replaced only after the new map is complete.
        m_groups.clear();
        m_groups.addAll(groups.values());
    }

    // Названия групп, в которые входит книга
    protected abstract List<String> getGroupNames(BookInfo book);

    /**
     * Applies the flat-list rule to each group: 5 books at 2 per row give rows of 2, 2 and 1. Rows
     * are cleared first, so repeated calls never pile up.
     */
    private void splitBooksIntoRows()
    {
        for (int k = 0; k < m_groups.size(); k++)
        {
            Group group = m_groups.get(k);
            group.rows.clear();
            for (int i = 0; i < group.books.size(); i += m_booksInRow)
            {
                BookInfoArray row = new BookInfoArray();
                for (int j = 0; j < m_booksInRow; j++)
                {
                    if (i + j >= group.books.size())
                    {
                        break;
                    }
                    row.add(group.books.get(i + j));
                }
                group.rows.add(row);
            }
        }
    }

    // Возвращаем тип поискового запроса
    protected BookInfoSearchTask.SearchType getSearchType()
    {
        // Without a list activity, these search getters fall back to SearchType.no and an empty
        // string.
        ListFragment.IListFragmentActivity listFragmentActivity = m_fragment.getListFragmentActivity();
        return listFragmentActivity != null ? listFragmentActivity.getSearchType() : BookInfoSearchTask.SearchType.no;
    }

    // Возвращаем текст поискового запроса
    protected String getSearchText()
    {
        ListFragment.IListFragmentActivity listFragmentActivity = m_fragment.getListFragmentActivity();
        return listFragmentActivity != null ? listFragmentActivity.getSearchText() : "";
    }

    // Создаем ViewHolder заголовка группы
    protected GroupTitleViewHolder createGroupTitleViewHolder(View itemView)
    {
        // Headers get the current m_typeface. Subclasses may override this to use another holder.
        return new GroupTitleViewHolder(m_fragment, itemView, m_typeface, false);
    }
}

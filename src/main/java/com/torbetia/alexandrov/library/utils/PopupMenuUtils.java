package com.torbetia.alexandrov.library.utils;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.data.BookInfo;

public class PopupMenuUtils {
    public interface IPopupMenuListener {
        void onMenuItemSelected(int itemId);
    }

    /**
     * Offers "mark read" or "mark unread" by the Read flag, and "delete downloaded files" for a
     * downloaded book. The chosen change is stored in the database before the listener is called.
     */
    public static void showMenuBook(Activity activity, View anchor, final BookInfo bookInfo, final IPopupMenuListener listener) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor);
        popupMenu.inflate(R.menu.popup_menu_book);

        Menu menu = popupMenu.getMenu();
        // Exactly one of the two mark items is visible.
        menu.findItem(R.id.mi_book_mark_read).setVisible(!bookInfo.isRead());
        menu.findItem(R.id.mi_book_mark_unread).setVisible(bookInfo.isRead());
        menu.findItem(R.id.mi_book_delete_files).setVisible(BookUtils.isBookDownloaded(bookInfo));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                BookInfoDbHelper dbHelper = new BookInfoDbHelper();
                // The stored row is changed, so fields other lists changed meanwhile are kept.
                BookInfo stored = dbHelper.get(bookInfo);
                // With no stored row, the passed bookInfo itself is changed and written.
                if (stored == null) {
                    stored = bookInfo;
                }

                if (itemId == R.id.mi_book_mark_read) {
                    stored.setRead();
                } else if (itemId == R.id.mi_book_mark_unread) {
                    stored.clearRead();
                } else if (itemId == R.id.mi_book_delete_files) {
                    // The files are deleted using the stored names first, and only then is the
                    // object reset.
                    BookUtils.deleteBookFiles(stored);
                    stored.reset();
                } else {
                    // Unknown item: nothing is written, the listener is not called, and the click
                    // is left unhandled.
                    return false;
                }

                dbHelper.set(stored);
                // Called after the write, so the change is already stored. The caller's bookInfo
                // is changed only when no stored row was found.
                listener.onMenuItemSelected(itemId);
                return true;
            }
        });

        popupMenu.show();
    }
}

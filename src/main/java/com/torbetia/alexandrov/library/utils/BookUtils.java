package com.torbetia.alexandrov.library.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Target;
import com.torbetia.alexandrov.library.db.BookDbHelper;
import com.torbetia.alexandrov.library.db.BookViewParamsDbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.manager.GraphicsManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.Note;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.text.SpannedSerializer;
import com.torbetia.alexandrov.library.text.formatter.Fb2TextFormatter;
import com.torbetia.alexandrov.library.text.formatter.PlainTextFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Book files: the downloaded cover and text (BookInfo.fileCover, fileText) and the formatted text
 * saved next to them as "<fileText>.fmt" (styled text, then the notes).
 */
public class BookUtils {
    /**
     * Appended to fileText, e.g. "book.fb2" gives "book.fb2.fmt". deleteBookFiles builds the name
     * the same way.
     */
    private static final String FORMATTED_FILE_EXT = ".fmt";

    public static boolean isBookNew(BookInfo bookInfo, Integer shownDbVersion) {
        // shownDbVersion is unboxed here, so it must not be null.
        return bookInfo.dbVersion > shownDbVersion;
    }

    /**
     * Both the cover and the text file are named and exist.
     */
    public static boolean isBookDownloaded(BookInfo bookInfo) {
        return isFileExists(bookInfo.fileText) && isFileExists(bookInfo.fileCover);
    }

    public static boolean isBookDownloaded(Book book) {
        return isBookDownloaded(book.getBookInfo());
    }

    /**
     * Opened in the reader and not marked read.
     */
    public static boolean isBookReading(BookInfo bookInfo) {
        return bookInfo.opened != 0 && !bookInfo.isRead();
    }

    public static boolean isBookFormatted(Book book) {
        File file = getBookFormattedFile(book);
        // With no fileText there is no formatted file, so the book is not formatted.
        return file != null && file.exists();
    }

    public static File getBookTextFile(Book book) {
        return FileManager.getInstance().getFile(book.getBookInfo().fileText);
    }

    public static String readBookFile(Book book, String charset) throws IOException {
        InputStream input = FileManager.getInstance().openFileInputStream(book.getBookInfo().fileText);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The whole file is collected before decoding. This way a multi-byte character split
            // across two reads still decodes whole.
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            return output.toString(charset);
        } finally {
            input.close();
        }
    }

    /**
     * Saves the book's formatted text and notes. A failed write leaves no file.
     */
    public static boolean writeBook(Book book) {
        File file = getBookFormattedFile(book);
        if (file == null) {
            return false;
        }

        try {
            // The write order must match readBook's read order: the text, then the note count,
            // then id, title and text for each note.
            ObjectOutputStream stream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            try {
                SpannedSerializer.writeObject(stream, book.getText());
                ArrayList<Note> notes = book.getNotes();
                stream.writeInt(notes.size());
                for (Note note : notes) {
                    stream.writeUTF(note.getId());
                    // Title and text are written as SpannedString, and readBook reads them back as
                    // SpannableStringBuilder.
                    SpannedSerializer.writeObject(stream, new SpannedString(note.getTitle()));
                    SpannedSerializer.writeObject(stream, new SpannedString(note.getText()));
                }
            } finally {
                // The stream is closed before true is returned, so buffered data is flushed first.
                // A failure on close also goes to the catch and deletes the file.
                stream.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Removing a half-written file keeps isBookFormatted from reporting it as formatted.
            file.delete();
            return false;
        }
    }

    /**
     * Puts the full formatted text and the notes into the book: from the formatted file, or, when
     * that is missing or unreadable, by formatting the downloaded text again (which also rewrites
     * the file and sets the text marks). May throw OutOfMemoryError on a large book.
     */
    public static boolean readBook(Book book) {
        File file = getBookFormattedFile(book);
        if (file != null && file.exists()) {
            try {
                ObjectInputStream stream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    book.setText(SpannedSerializer.readObject(stream));
                    // The count is taken from the file as is, so it must match what writeBook
                    // wrote.
                    int count = stream.readInt();
                    ArrayList<Note> notes = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        String id = stream.readUTF();
                        SpannableStringBuilder title = new SpannableStringBuilder(SpannedSerializer.readObject(stream));
                        SpannableStringBuilder text = new SpannableStringBuilder(SpannedSerializer.readObject(stream));
                        notes.add(new Note(id, title, text));
                    }
                    // Notes are set only after all of them are read. A failure part way leaves the
                    // old notes in place, though the text may already be replaced.
                    book.setNotes(notes);
                    return true;
                } finally {
                    stream.close();
                }
            } catch (IOException | ClassNotFoundException e) {
                // The file could not be read, so fall through and format the downloaded text
                // again.
                e.printStackTrace();
            }
        }

        // Reformatting needs both downloaded files, the cover too, because isBookDownloaded checks
        // both.
        return isBookDownloaded(book) && formatBook(book);
    }

    /**
     * Stores the book row with its pages (BookDbHelper stores its view params first).
     */
    public static void saveBookDb(Book book) {
        new BookDbHelper().set(book);
    }

    /**
     * The stored book (with its pages) for the most recently stored view params that have one, or
     * null.
     */
    public static Book getBook(BookInfo bookInfo) {
        BookDbHelper bookDbHelper = new BookDbHelper();
        List<BookViewParams> viewParams = new BookViewParamsDbHelper().getAll();
        // The loop walks from the end, so the last stored view params that have a book win.
        for (int i = viewParams.size() - 1; i >= 0; i--) {
            Book book = bookDbHelper.get(bookInfo, viewParams.get(i));
            if (book != null) {
                return book;
            }
        }

        return null;
    }

    /**
     * Loads the cover (the downloaded file, else the URL) sized to the image view into the target.
     * blurRadius is a GraphicsManager.BLUR_RADIUS_* value (-1 for none); with cache the loaded
     * image is kept in the GraphicsManager disk cache under the book id.
     */
    public static void loadBookCover(Context context, BookInfo bookInfo, ImageView imageView, boolean cache, int blurRadius, Target target) {
        GraphicsManager.LoadRequest request = GraphicsManager.with(context);
        // A cover with no file name, or a named file that does not exist, is loaded from the URL.
        if (isFileExists(bookInfo.fileCover)) {
            request.from(FileManager.getInstance().getFile(bookInfo.fileCover));
        } else {
            request.from(bookInfo.urlCover);
        }

        if (cache) {
            // The cache is keyed by book id, not by file path or URL.
            request.cache().cacheId(bookInfo.id);
        }

        request.fit(imageView).blur(blurRadius).into(target);
    }

    /**
     * Deletes the downloaded cover and text and the formatted text. The BookInfo itself is not
     * changed.
     */
    public static void deleteBookFiles(BookInfo bookInfo) {
        FileManager fileManager = FileManager.getInstance();
        if (!TextUtils.isEmpty(bookInfo.fileText)) {
            // The formatted file's name comes from fileText, so it is deleted in the same branch.
            // Without a fileText there is none to delete.
            fileManager.deleteFile(bookInfo.fileText + FORMATTED_FILE_EXT);
            fileManager.deleteFile(bookInfo.fileText);
        }
        if (!TextUtils.isEmpty(bookInfo.fileCover)) {
            fileManager.deleteFile(bookInfo.fileCover);
        }
    }

    private static File getBookFormattedFile(Book book) {
        String fileText = book.getBookInfo().fileText;
        if (TextUtils.isEmpty(fileText)) {
            return null;
        }

        return FileManager.getInstance().getFile(fileText + FORMATTED_FILE_EXT);
    }

    private static boolean isFileExists(String fileName) {
        // A null or empty name counts as missing, and FileManager is not asked.
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        File file = FileManager.getInstance().getFile(fileName);
        return file != null && file.exists();
    }

    // FB2 when the first line is an XML declaration (as BookLoadTask decides), plain cp1251 text
    // otherwise.
    private static boolean formatBook(Book book) {
        // Stays false for an empty file, where readLine gives null, so that file is formatted as
        // plain text.
        boolean isXml = false;
        try {
            // "<?xml" is ASCII, so it is found in a cp1251 or a UTF-8 file alike. contains also
            // lets a byte-order mark come before it.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    FileManager.getInstance().openFileInputStream(book.getBookInfo().fileText), "cp1251"));
            try {
                String line = reader.readLine();
                isXml = line != null && line.contains("<?xml");
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A text file that cannot be opened is not formatted.
            return false;
        }

        if (isXml) {
            return new Fb2TextFormatter().format(book);
        }

        return new PlainTextFormatter().format(book);
    }
}

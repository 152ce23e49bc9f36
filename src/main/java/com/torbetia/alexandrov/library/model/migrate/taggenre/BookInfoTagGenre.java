package com.torbetia.alexandrov.library.model.migrate.taggenre;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torbetia.alexandrov.library.model.TextMarkArray;
import com.torbetia.alexandrov.library.model.data.BookInfo;

/**
 * The book_info table of database version 3, before tags and genres: read once by
 * DbHelper.migrateTagGenre and turned into BookInfo rows.
 */
@DatabaseTable(tableName = "book_info")
public class BookInfoTagGenre {

	/**
	 * The column names come from BookInfo, so this class reads the same book_info table, but with
	 * the old set of columns. A column added to BookInfo later must not be listed here.
	 */
	@DatabaseField(id = true, columnName = BookInfo.COLUMN_NAME_ID, canBeNull = false) public String id = "";
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_TITLE, canBeNull = false) public String title = "";
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_AUTHORS, canBeNull = false) public String authors = "";
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_SERIES, canBeNull = false) public String series = "";
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_CYCLE, canBeNull = false) public String cycle = "";
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_CYCLE_NUMBER, canBeNull = false) public Long cycleNumber = 0L;
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_DESCRIPTION, canBeNull = false) public String description = "";
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_URL_COVER, canBeNull = false) public String urlCover = "";
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_URL_TEXT, canBeNull = false) public String urlText = "";
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_FILE_COVER, canBeNull = true) public String fileCover = null;
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_FILE_TEXT, canBeNull = true) public String fileText = null;
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_START_OFFSET, canBeNull = false) public int startOffset = -1;
	/**
	 * Read through Java serialization, so it needs the TextMark and TextMarkArray
	 * serialVersionUIDs as they were stored.
	 */
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_TEXT_MARKS, canBeNull = true, dataType = DataType.SERIALIZABLE) public TextMarkArray textMarks = null;
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_DB_VERSION, canBeNull = false) public int dbVersion = 0;
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_FLAGS, canBeNull = false) public int flags = 0;
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_INDEX, canBeNull = false) public int index = 0;
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_DOWNLOADED, canBeNull = false) public long downloaded = 0;
	@DatabaseField(columnName = BookInfo.COLUMN_NAME_OPENED, canBeNull = false) public long opened = 0;

	/**
	 * ORMLite builds rows through this no-argument constructor.
	 */
	public BookInfoTagGenre() {
	}

	/**
	 * The same book with no tags and genres.
	 */
	public BookInfo migrate() {
		BookInfo info = new BookInfo();
		info.id = id;
		info.title = title;
		info.authors = authors;
		info.series = series;
		info.cycle = cycle;
		info.cycleNumber = cycleNumber;
		info.description = description;
		info.urlCover = urlCover;
		info.urlText = urlText;
		info.fileCover = fileCover;
		info.fileText = fileText;
		info.startOffset = startOffset;
		info.textMarks = textMarks;
		info.dbVersion = dbVersion;
		info.flags = flags;
		info.index = index;
		info.downloaded = downloaded;
		info.opened = opened;
		return info;
	}
}

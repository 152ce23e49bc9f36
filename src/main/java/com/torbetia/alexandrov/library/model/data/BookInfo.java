/*
 * Holds one book record that is stored as a row of the book_info table through ORMLite annotations
 * on its public fields, passed between Android components as a Parcelable, and compared by id
 * alone. The parcel constructor and writeToParcel must keep the same field order. Local state
 * (cached file paths, reading position, marks, timestamps) is kept apart from catalogue fields:
 * reset clears it, and copyParams and merge carry it over from another record. The flags word
 * mixes both kinds, split by mergeMask. Static comparators serve list sorting.
 */
package com.torbetia.alexandrov.library.model.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torbetia.alexandrov.library.model.GenreArray;
import com.torbetia.alexandrov.library.model.TagArray;
import com.torbetia.alexandrov.library.model.TextMarkArray;

import java.util.ArrayList;
import java.util.Comparator;

@DatabaseTable(tableName = "book_info")
public class BookInfo extends DbObject {

	/**
	 * Column names shared by the field annotations below; they are public so queries can name
	 * columns without repeating literals.
	 */
	public static final String COLUMN_NAME_ID = "id";
	public static final String COLUMN_NAME_TITLE = "title";
	public static final String COLUMN_NAME_AUTHORS = "authors";
	public static final String COLUMN_NAME_SERIES = "series";
	public static final String COLUMN_NAME_CYCLE = "cycle";
	public static final String COLUMN_NAME_CYCLE_NUMBER = "cycle_number";
	public static final String COLUMN_NAME_DESCRIPTION = "description";
	public static final String COLUMN_NAME_URL_COVER = "url_cover";
	public static final String COLUMN_NAME_URL_TEXT = "url_text";
	public static final String COLUMN_NAME_FILE_COVER = "file_cover";
	public static final String COLUMN_NAME_FILE_TEXT = "file_text";
	public static final String COLUMN_NAME_START_OFFSET = "start_offset";
	public static final String COLUMN_NAME_TEXT_MARKS = "text_marks";
	public static final String COLUMN_NAME_DB_VERSION = "db_version";
	public static final String COLUMN_NAME_FLAGS = "flags";
	public static final String COLUMN_NAME_INDEX = "index";
	public static final String COLUMN_NAME_DOWNLOADED = "downloaded";
	public static final String COLUMN_NAME_OPENED = "opened";
	public static final String COLUMN_NAME_TAGS = "tags";
	public static final String COLUMN_NAME_GENRES = "genres";

	/**
	 * Bit flags kept in the int flags field; mergeMask is not a flag but covers the low eight
	 * bits, so Fanfic, Read and Viewed fall inside it while Gold (bit 8) falls outside.
	 */
	public enum Flags {
		none			(0),

		mergeMask		(255),

		Fanfic			(1 << 0),
		Read			(1 << 1),
		Viewed			(1 << 2),

		Gold                 (0x100);

		private int m_id;

		Flags(int id)
		{
			m_id = id;
		}

		public int toInt() {
			return m_id;
		}

		/**
		 * True when any bit of this constant is set in flags, so for a multi-bit constant like
		 * mergeMask one low bit is enough.
		 */
		public boolean isSet(int flags) {
			return ((flags & m_id) != 0);
		}

		/**
		 * set and clear return a new word instead of changing a field, so callers must assign the
		 * result back, as setRead does.
		 */
		public int set(int flags) {
			return flags | m_id;
		}

		public boolean isClear(int flags) {
			return ((flags & m_id) == 0);
		}

		public int clear(int flags) {
			return flags & ~m_id;
		}
	}

	public BookInfo()
	{
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; moving or adding a field on
	 * only one side shifts every later read. The three arrays travel as Serializable blobs.
	 */
	protected BookInfo(Parcel parcel) {

		id              = parcel.readString();
		title           = parcel.readString();
		authors         = parcel.readString();
		series          = parcel.readString();
		cycle           = parcel.readString();
		cycleNumber     = parcel.readLong();
		description     = parcel.readString();
		urlCover        = parcel.readString();
		urlText         = parcel.readString();
		fileCover       = parcel.readString();
		fileText        = parcel.readString();
		startOffset     = parcel.readInt();
		textMarks       = (TextMarkArray)parcel.readSerializable();
		dbVersion       = parcel.readInt();
		flags           = parcel.readInt();
		index           = parcel.readInt();
		downloaded      = parcel.readLong();
		opened          = parcel.readLong();
		tags            = (TagArray)parcel.readSerializable();
		genres          = (GenreArray)parcel.readSerializable();
	}

	/**
	 * Strings and numbers are shared with the source, while the three arrays get new container
	 * objects built from the source arrays, so adding or removing entries on the copy leaves the
	 * source list unchanged. Null arrays stay null.
	 */
	protected BookInfo(BookInfo aSrc)
	{
		id 			    = aSrc.id;
		title 			= aSrc.title;
		authors 		= aSrc.authors;
		series 		    = aSrc.series;
		cycle 			= aSrc.cycle;
		cycleNumber 	= aSrc.cycleNumber;
		description 	= aSrc.description;
		urlCover 		= aSrc.urlCover;
		urlText 		= aSrc.urlText;
		fileCover 		= aSrc.fileCover;
		fileText 		= aSrc.fileText;
		startOffset 	= aSrc.startOffset;
		if (aSrc.textMarks!=null) textMarks = new TextMarkArray(aSrc.textMarks);
		dbVersion		= aSrc.dbVersion;
		flags 			= aSrc.flags;
		index 			= aSrc.index;
		downloaded		= aSrc.downloaded;
		opened		    = aSrc.opened;
		if (aSrc.tags !=null) tags = new TagArray(aSrc.tags);
		if (aSrc.genres !=null) genres = new GenreArray(aSrc.genres);
	}

	/**
	 * Identity is the id primary key only, so two records with different titles but the same id
	 * are equal and hash alike in sets and maps.
	 */
	@Override
	public boolean equals(Object aSrc) {
		if (aSrc instanceof BookInfo) {
			BookInfo t_src = (BookInfo)aSrc;
			return id.equals(t_src.id);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {

		parcel.writeString(id);
		parcel.writeString(title);
		parcel.writeString(authors);
		parcel.writeString(series);
		parcel.writeString(cycle);
		parcel.writeLong(cycleNumber);
		parcel.writeString(description);
		parcel.writeString(urlCover);
		parcel.writeString(urlText);
		parcel.writeString(fileCover);
		parcel.writeString(fileText);
		parcel.writeInt(startOffset);
		parcel.writeSerializable(textMarks);
		parcel.writeInt(dbVersion);
		parcel.writeInt(flags);
		parcel.writeInt(index);
		parcel.writeLong(downloaded);
		parcel.writeLong(opened);

		parcel.writeSerializable(tags);
		parcel.writeSerializable(genres);
	}

	public BookInfo getCopy() {
		return new BookInfo(this);
	}

	/**
	 * Carries over cached file paths, flags and timestamps only; unlike merge it overwrites
	 * unconditionally and leaves startOffset and textMarks untouched.
	 */
	public void copyParams(BookInfo aSrc)
	{
		fileCover		= aSrc.fileCover;
		fileText		= aSrc.fileText;
		flags			= aSrc.flags;
		downloaded		= aSrc.downloaded;
		opened		    = aSrc.opened;
	}

	@Override
	public void setDbVersion(int aDbVersion)
	{
		dbVersion = aDbVersion;
	}

	/**
	 * Fills local fields still unset here (null paths or marks, negative offset) from the source,
	 * then always takes dbVersion, the timestamps and the low flag byte from it. Example:
	 * this.flags 0x102 (Gold and Read) with source 0x005 (Fanfic and Viewed) gives 0x100 | 0x005 =
	 * 0x105, so Gold stays from this record.
	 */
	@Override
	public void merge(DbObject aSrc)
	{
		// The cast throws ClassCastException if another DbObject subtype is passed.
		BookInfo t_src = (BookInfo)aSrc;
		if (fileCover==null) fileCover = t_src.fileCover;
		if (fileText==null) fileText = t_src.fileText;
		if (startOffset<0) startOffset = t_src.startOffset;
		if (textMarks==null) textMarks = t_src.textMarks;
		dbVersion = t_src.dbVersion;
		flags = (flags & ~Flags.mergeMask.toInt()) | (t_src.flags & Flags.mergeMask.toInt());
		downloaded = t_src.downloaded;
		opened = t_src.opened;
	}

	/**
	 * Measures the byte size by writing into a pooled temporary Parcel; recycle hands it back to
	 * the pool, so the parcel must not be touched afterwards.
	 */
	@Override
	public int getParcelSize() {

		Parcel t_parcel = Parcel.obtain();
		writeToParcel(t_parcel, 0);
		int t_res = t_parcel.dataSize();
		t_parcel.recycle();

		return t_res;
	}

	/**
	 * Returns local download and reading state to the field defaults; startOffset -1 is the value
	 * merge treats as unset.
	 */
	public void reset()
	{
		fileCover 		= null;
		fileText 		= null;
		startOffset 	= -1;
		textMarks 		= null;
		downloaded		= 0;
		opened		    = 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Primary key; equals and hashCode rely on it being non-null.
	 */
	@DatabaseField(id = true, columnName = COLUMN_NAME_ID, canBeNull = false)
	public String id = "";
	@DatabaseField(columnName = COLUMN_NAME_TITLE, canBeNull = false)
	public String title = "";
	@DatabaseField(columnName = COLUMN_NAME_AUTHORS, canBeNull = false)
	public String authors = "";
	@DatabaseField(columnName = COLUMN_NAME_SERIES, canBeNull = false)
	public String series = "";
	@DatabaseField(columnName = COLUMN_NAME_CYCLE, canBeNull = false) public String cycle = "";
	@DatabaseField(columnName = COLUMN_NAME_CYCLE_NUMBER, canBeNull = false) public Long cycleNumber = 0L;
	@DatabaseField(columnName = COLUMN_NAME_DESCRIPTION, canBeNull = false) public String description = "";
	@DatabaseField(columnName = COLUMN_NAME_URL_COVER, canBeNull = false) public String urlCover = "";
	@DatabaseField(columnName = COLUMN_NAME_URL_TEXT, canBeNull = false) public String urlText = "";
	@DatabaseField(columnName = COLUMN_NAME_FILE_COVER, canBeNull = true) public String fileCover = null;
	@DatabaseField(columnName = COLUMN_NAME_FILE_TEXT, canBeNull = true) public String fileText = null;
	/**
	 * -1 means no saved reading position; merge only replaces negative values.
	 */
	@DatabaseField(columnName = COLUMN_NAME_START_OFFSET, canBeNull = false) public int startOffset = -1;
	/**
	 * The three array columns are stored as serialized blobs, so their classes must stay
	 * Serializable-compatible with rows already saved.
	 */
	@DatabaseField(columnName = COLUMN_NAME_TEXT_MARKS, canBeNull = true, dataType = DataType.SERIALIZABLE) public TextMarkArray textMarks = null;
	@DatabaseField(columnName = COLUMN_NAME_DB_VERSION, canBeNull = false) public int dbVersion = 0;
	@DatabaseField(columnName = COLUMN_NAME_FLAGS, canBeNull = false) public int flags = Flags.none.toInt();
	@DatabaseField(columnName = COLUMN_NAME_INDEX, canBeNull = false) public int index = 0;
	@DatabaseField(columnName = COLUMN_NAME_DOWNLOADED, canBeNull = false) public long downloaded = 0;
	@DatabaseField(columnName = COLUMN_NAME_OPENED, canBeNull = false) public long opened = 0;
	@DatabaseField(columnName = COLUMN_NAME_TAGS, dataType = DataType.SERIALIZABLE, canBeNull = true) public TagArray tags = null;
	@DatabaseField(columnName = COLUMN_NAME_GENRES, dataType = DataType.SERIALIZABLE, canBeNull = true) public GenreArray genres = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isFanfic()					{ return Flags.Fanfic.isSet(flags); }
	public boolean isRead()						{ return Flags.Read.isSet(flags); }
	public void setRead()						{ flags = Flags.Read.set(flags); }
	public void clearRead()						{ flags = Flags.Read.clear(flags); }
	public boolean isGold()						{ return Flags.Gold.isSet(flags); }

	/**
	 * Required by Parcelable; delegates to the parcel constructor.
	 */
	public static final Parcelable.Creator<BookInfo> CREATOR = new Parcelable.Creator<BookInfo>() {
		@Override
		public BookInfo createFromParcel(Parcel parcel) {
			return new BookInfo(parcel);
		}

		@Override
		public BookInfo[] newArray(int size) {
			return new BookInfo[size];
		}
	};

	/**
	 * Builds readable lines for debugging; description is cut to its first 20 characters plus
	 * "...", so a 50-character text shows 20 characters, and flags print as uppercase hex, e.g.
	 * 0x105 as "105".
	 */
	public ArrayList<String> getDump()
	{
		ArrayList<String> t_res = new ArrayList<>();
		t_res.add("id: " + id);
		t_res.add("title: " + title);
		t_res.add("authors: " + authors);
		t_res.add("series: " + series);
		t_res.add("cycle: " + cycle);
		t_res.add("cycleNumber: " + cycleNumber);
		t_res.add("description: " + description.substring(0, Math.min(20, description.length())) + "...");
		t_res.add("urlCover: " + urlCover);
		t_res.add("urlText: " + urlText);
		if (fileCover!=null) t_res.add("fileCover: " + fileCover); else t_res.add("fileCover: null");
		if (fileText!=null) t_res.add("fileText: " + fileText); else t_res.add("fileText: null");
		t_res.add("startOffset: " + String.valueOf(startOffset));
		if (textMarks!=null) t_res.add("textMarks: " + String.valueOf(textMarks.size())); else t_res.add("textMarks: null");
		t_res.add("dbVersion: " + String.valueOf(dbVersion));
		t_res.add("flags: " + String.format("%X", flags) );
		t_res.add("index: " + String.valueOf(index));
		t_res.add("downloaded: " + String.valueOf(downloaded));
		t_res.add("opened: " + String.valueOf(opened));
		t_res.add("tags: " + (tags!=null ? TextUtils.join(", ", tags) : "null"));
		t_res.add("genres: " + (genres!=null ? TextUtils.join(", ", genres) : "null"));
		return t_res;
	}

	/**
	 * Maps the difference to -1, 0 or 1 through signum and round; e.g. index 3 against 7 gives
	 * signum(-4) = -1.
	 */
	public static final Comparator<BookInfo> comparatorByIndex = new Comparator<BookInfo>() {
		@Override
		public int compare(BookInfo obj1, BookInfo obj2) {
			return Math.round(Math.signum(obj1.index - obj2.index));
		}
	};

	/**
	 * Compares titles with leading and trailing whitespace removed, using String.compareTo, which
	 * is case-sensitive and goes by char values.
	 */
	public static final Comparator<BookInfo> comparatorByTitle = new Comparator<BookInfo>() {
		@Override
		public int compare(BookInfo obj1, BookInfo obj2) {
			return obj1.title.trim().compareTo(obj2.title.trim());
		}
	};

	/**
	 * Same signum pattern as comparatorByIndex, applied to the long timestamps.
	 */
	public static final Comparator<BookInfo> comparatorByDownloaded = new Comparator<BookInfo>() {
		@Override
		public int compare(BookInfo obj1, BookInfo obj2) {
			return Math.round(Math.signum(obj1.downloaded - obj2.downloaded));
		}
	};

	/**
	 * A timestamp of 0, as set by reset, sorts before any later value in ascending order.
	 */
	public static final Comparator<BookInfo> comparatorByOpened = new Comparator<BookInfo>() {
		@Override
		public int compare(BookInfo obj1, BookInfo obj2) {
			return Math.round(Math.signum(obj1.opened - obj2.opened));
		}
	};
}

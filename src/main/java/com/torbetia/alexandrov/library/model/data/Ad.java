/*
 * Maps one row of the ORMLite table "ad", keyed by link, and can also be passed between Android
 * components as a Parcelable. The Flags enum packs per-ad bits into the single flags int column.
 * equals and hashCode look only at link, so two instances with the same link count as the same ad.
 * writeToParcel and the Parcel constructor must handle the same four fields in the same order, and
 * getParcelSize reuses writeToParcel to measure the bytes.
 */
package com.torbetia.alexandrov.library.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ad")
public class Ad extends DbObject {
    static final public String COLUMN_NAME_LINK = "link";
    static final public String COLUMN_NAME_COVER = "url_cover";
    static final public String COLUMN_NAME_FILE_COVER = "file_cover";
    static final public String COLUMN_NAME_FLAGS = "flags";

    /**
     * Each constant holds one bit mask. set and clear return a new int and leave the argument
     * unchanged, so the caller must store the result: Viewed.set(0) gives 1 and Viewed.clear(1)
     * gives 0. Because none has mask 0, none.isSet is false for any input.
     */
    public enum Flags {
        none(0),
        Viewed(0x00000001);

        private int m_id;

        Flags(int i) {
            m_id = i;
        }

        public int toInt() { return m_id; }
        public boolean isSet(int flags) { return (flags & m_id) != 0; }
        public int set(int flags) { return flags | m_id; }
        public boolean isClear(int flags) { return (flags & m_id) == 0; }
        public int clear(int flags) { return flags & (~m_id); }
    };

    /**
     * This is the primary key and the only value used by equals and hashCode. The "" default keeps
     * it non-null for a new instance.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_LINK, id = true)
    public String link = "";

    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_COVER)
    public String urlCover = "";

    @DatabaseField(canBeNull = true, columnName = COLUMN_NAME_FILE_COVER)
    public String fileCover = null;

    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_FLAGS)
    public int flags = Flags.none.toInt();

    public Ad() {
    }

    @Override
    public boolean equals(Object his) {
        if (his instanceof Ad) {
            Ad h = (Ad)his;
            return link.equals(h.link);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return link.hashCode();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    protected Ad(Parcel in) {
        link = in.readString();
        urlCover = in.readString();
        fileCover = in.readString();
        flags = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(link);
        dest.writeString(urlCover);
        dest.writeString(fileCover);
        dest.writeInt(this.flags);
    }

    /**
     * Keeps this object's fileCover when it is already set and fills it from the other object only
     * when it is null, while flags are always taken from the other object. The cast throws
     * ClassCastException for any other DbObject subtype.
     */
    @Override
    public void merge(DbObject dbObject) {
        Ad ad = (Ad)dbObject;
        if (fileCover == null) {
            // just copy not cached data
            fileCover = ad.fileCover;
        }
        // flags have precedence
        flags = ad.flags;
    }

    @Override
    public int getParcelSize() {
        // Writes into a pooled Parcel, reads its dataSize and then recycles the Parcel so the
        // pooled instance is released.
        Parcel p = Parcel.obtain();
        writeToParcel(p, 0);
        int size = p.dataSize();
        p.recycle();
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Ad> CREATOR = new Parcelable.Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };
}

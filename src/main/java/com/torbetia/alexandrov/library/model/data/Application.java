/*
 * Maps one row of the ORMLite table "application", keyed by the package column, and can travel
 * between Android components as a Parcelable. The Flags enum packs the Viewed and Installed bits
 * into the flags column, and isViewed, setViewed, isInstalled and setInstalled wrap those bit
 * operations. equals and hashCode use only url. merge carries over only flags from another
 * instance. The Parcel constructor and writeToParcel must list the five fields in the same order.
 */
package com.torbetia.alexandrov.library.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "application")
public class Application extends DbObject {
    static final public String COLUMN_NAME_PACKAGE = "package";
    static final public String COLUMN_NAME_NAME = "name";
    static final public String COLUMN_NAME_LOGO = "logo";
    static final public String COLUMN_NAME_DESCRIPTION = "description";
    static final public String COLUMN_NAME_FLAGS = "flags";

    public enum Flags {
        none(0),
        Viewed(0x00000001),
        Installed(0x00000002);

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
     * The field is named url but is stored in the "package" column. It has no default, so after
     * the no-argument constructor equals and hashCode throw NullPointerException until it is set.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_PACKAGE, id = true)
    public String url;

    @DatabaseField(canBeNull = true, columnName = COLUMN_NAME_NAME)
    public String name;

    @DatabaseField(canBeNull = true, columnName = COLUMN_NAME_LOGO)
    public String cover;

    @DatabaseField(canBeNull = true, columnName = COLUMN_NAME_DESCRIPTION)
    public String desc;

    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_FLAGS)
    public int flags = Flags.none.toInt();

    public Application() {}

    public Application(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object his) {
        if (his instanceof Application) {
            Application h = (Application)his;
            return url.equals(h.url);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    /**
     * Reads url, name, cover, desc and flags in exactly the order writeToParcel writes them. A
     * null string written by writeString comes back as null.
     */
    protected Application(Parcel in) {
        url = in.readString();
        name = in.readString();
        cover = in.readString();
        desc = in.readString();
        flags = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeString(desc);
        dest.writeInt(this.flags);
    }

    public static final Parcelable.Creator<Application> CREATOR = new Parcelable.Creator<Application>() {
        @Override
        public Application createFromParcel(Parcel in) {
            return new Application(in);
        }

        @Override
        public Application[] newArray(int size) {
            return new Application[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copies only flags from the other object and keeps url, name, cover and desc as they are. The
     * cast throws ClassCastException for any other DbObject subtype.
     */
    @Override
    public void merge(DbObject dbObject) {
        Application application = (Application)dbObject;
        flags = application.flags;
    }

    @Override
    public int getParcelSize() {
        // Measures the parcelled size by writing into a pooled Parcel, reading dataSize and
        // recycling the Parcel afterwards.
        Parcel p = Parcel.obtain();
        writeToParcel(p, 0);
        int size = p.dataSize();
        p.recycle();
        return size;
    }

    public boolean isViewed() {
        return Flags.Viewed.isSet(flags);
    }

    /**
     * ORs the Viewed bit into flags and leaves other bits intact. For example, flags 2 (Installed)
     * becomes 3, after which both isViewed and isInstalled return true.
     */
    public void setViewed() {
        flags = Flags.Viewed.set(flags);
    }

    public boolean isInstalled() {
        return Flags.Installed.isSet(flags);
    }

    public void setInstalled() {
        flags = Flags.Installed.set(flags);
    }
}

package com.torbetia.alexandrov.library.model.data;

import android.os.Parcelable;

/**
 * A row of a downloaded catalogue table.
 */
public abstract class DbObject implements Parcelable {

	/**
	 * Called on a freshly downloaded row with the stored copy of it: takes the user's local state
	 * (files, flags, times) from the stored copy into this object.
	 */
	public abstract void merge(DbObject dbObject);

	public abstract int getParcelSize();

	/**
	 * Empty here, so a subclass without a version can ignore it.
	 */
	public void setDbVersion(int dbVersion) {
	}
}

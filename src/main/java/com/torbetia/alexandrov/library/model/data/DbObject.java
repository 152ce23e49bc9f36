package com.torbetia.alexandrov.library.model.data;

import android.os.Parcelable;

/**
 * A row of a downloaded catalogue table.
 */
public abstract class DbObject implements Parcelable {

	/**
	 * Takes a freshly downloaded copy into this object, keeping the local state.
	 */
	public abstract void merge(DbObject dbObject);

	public abstract int getParcelSize();

	public void setDbVersion(int dbVersion) {
	}
}

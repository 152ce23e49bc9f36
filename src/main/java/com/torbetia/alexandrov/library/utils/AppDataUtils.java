/*
 * Backs up and restores app data through files. SharedPreferences are saved as a Java-serialized
 * map of all entries and read back through a stream that accepts only an allow-list of classes.
 * Each restored entry first passes through the caller's migration hook. Databases are copied byte
 * for byte between their app path and the given file. Every public method returns an empty string
 * on success or the exception message on failure.
 */
package com.torbetia.alexandrov.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppDataUtils
{
	/**
	 * Classes the restore stream may create. Number is listed because deserializing an Integer,
	 * Long or Float also resolves the descriptor of their superclass.
	 */
	private static final List<String> PREFERENCE_CLASSES = Arrays.asList(
			"java.util.HashMap",
			"java.util.HashSet",
			"java.lang.Number",
			"java.lang.Boolean",
			"java.lang.Float",
			"java.lang.Integer",
			"java.lang.Long",
			"java.lang.String");

	private static ObjectInputStream openPreferencesInputStream(File src) throws IOException
	{
		return new ObjectInputStream(new FileInputStream(src))
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				// Any class outside the list, including one nested inside the map, fails the read
				// with InvalidClassException before it is loaded.
				if (!PREFERENCE_CLASSES.contains(desc.getName()))
				{
					throw new InvalidClassException(desc.getName(), "Unsupported class");
				}
				return super.resolveClass(desc);
			}
		};
	}

	public static String saveSharedPreferencesToFile(File dst, SharedPreferences pref)
	{
		ObjectOutputStream output = null;
		try
		{
			output = new ObjectOutputStream(new FileOutputStream(dst));
			// getAll holds every key with its current value, written as one object.
			output.writeObject(pref.getAll());
			output.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return e.getMessage();
		}
		finally
		{
			try
			{
				if (output != null)
				{
					output.flush();
					output.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return "";
	}

	public static String loadSharedPreferencesFromFile(SharedPreferences pref, File src,
	                                                   ISharedPreferencesLoadListener listener)
	{
		ObjectInputStream input = null;
		try
		{
			input = openPreferencesInputStream(src);
			SharedPreferences.Editor prefEdit = pref.edit();
			// clear takes effect only on commit, so keys missing from the file are dropped. A
			// failed read returns before commit and leaves the stored preferences unchanged.
			prefEdit.clear();
			Map<String, ?> entries = (Map<String, ?>) input.readObject();
			for (Map.Entry<String, ?> entry : entries.entrySet())
			{
				String key = entry.getKey();
				// The listener is called for every entry, so it must be non-null. Its return
				// decides the stored value, and a null or an unsupported type drops the key.
				Object value = listener.migrateSetting(key, entry.getValue());
				if (value instanceof Boolean)
				{
					prefEdit.putBoolean(key, (Boolean) value);
				}
				else if (value instanceof Float)
				{
					prefEdit.putFloat(key, (Float) value);
				}
				else if (value instanceof Integer)
				{
					prefEdit.putInt(key, (Integer) value);
				}
				else if (value instanceof Long)
				{
					prefEdit.putLong(key, (Long) value);
				}
				else if (value instanceof String)
				{
					prefEdit.putString(key, (String) value);
				}
				else if (value instanceof Set)
				{
					// Sets are stored as string sets without checking their elements.
					prefEdit.putStringSet(key, (Set<String>) value);
				}
			}
			prefEdit.commit();
		}
		catch (IOException | ClassNotFoundException e)
		{
			e.printStackTrace();
			return e.getMessage();
		}
		finally
		{
			try
			{
				if (input != null)
				{
					input.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return "";
	}

	public static String saveDatabaseToFile(File dst, Context context, String name)
	{
		File dbFile = context.getDatabasePath(name);
		FileChannel src = null;
		FileChannel dest = null;
		try
		{
			src = new FileInputStream(dbFile).getChannel();
			dest = new FileOutputStream(dst).getChannel();
			// Opening the FileOutputStream truncates the destination, so copying src.size() bytes
			// from offset 0 replaces it entirely.
			dest.transferFrom(src, 0, src.size());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return e.getMessage();
		}
		finally
		{
			// Each channel is closed in its own try, so a failure closing one still lets the other
			// close.
			if (src != null)
			{
				try
				{
					src.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (dest != null)
			{
				try
				{
					dest.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	public static String loadDatabaseFromFile(File src, Context context, String name)
	{
		// Restoring overwrites the app's database file of this name with the backup contents.
		File dbFile = context.getDatabasePath(name);
		FileChannel dest = null;
		FileChannel source = null;
		try
		{
			source = new FileInputStream(src).getChannel();
			dest = new FileOutputStream(dbFile).getChannel();
			dest.transferFrom(source, 0, source.size());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return e.getMessage();
		}
		finally
		{
			if (source != null)
			{
				try
				{
					source.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (dest != null)
			{
				try
				{
					dest.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * Called once per restored key with its saved value. Returns the value to store, possibly
	 * converted.
	 */
	public interface ISharedPreferencesLoadListener
	{
		Object migrateSetting(String key, Object value);
	}
}

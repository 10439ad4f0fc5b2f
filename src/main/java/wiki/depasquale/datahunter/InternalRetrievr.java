package wiki.depasquale.datahunter;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import wiki.depasquale.datahunter.exception.MalformedResultException;

class InternalRetrievr
{
	private static final String TAG = "InternalRetrievr";

	private InternalRetrievr()
	{
	}

	/**
	 * Returns null on any read failure; every line gets a trailing newline, including the last.
	 */
	private static String getDataFromFile(final File toRead)
	{
		try
		{
			final StringBuilder text = new StringBuilder();
			final BufferedReader br = new BufferedReader(new FileReader(toRead));
			String line;

			try
			{
				while ((line = br.readLine()) != null)
				{
					text.append(line);
					text.append('\n');
				}
			}
			finally
			{
				br.close();
			}
			return text.toString();
		}
		catch (IOException ignored)
		{
			return null;
		}
	}

	private static File getFile(final Context context, final Class<?> clazz)
	{
		// Must build the same directory and file name as Retrievr.predigestRawData, or saved data
		// is never found.
		File path = new File(context.getFilesDir(), DataHunter.class.getSimpleName().toLowerCase());
		path.mkdirs();
		path = new File(path, clazz.getSimpleName().toLowerCase());

		//noinspection ConstantConditions
		return !path.exists() ? null : path;
	}

	/**
	 * Read the data saved for the given class. The returning object may be {@code null} and you, the developer, should account for this.
	 *
	 * @param context The default context.
	 * @param clazz   The target class.
	 * @param <T>     Specify of given class.
	 * @return A casted and correct bean class from given. <br>
	 * If not available, returns null.
	 * @throws MalformedResultException When it's impossible to cast back.
	 */
	protected static <T> T of(final Context context, final Class<T> clazz)
	{
		final File out = getFile(context, clazz);

		//noinspection ConstantConditions
		if (out == null)
		{
			return null;
		}

		final String string = getDataFromFile(out);

		if (string == null)
		{
			return null;
		}

		try
		{
			// Gson gives null for an empty file; any parse failure becomes a
			// MalformedResultException.
			return new Gson().fromJson(string, clazz);
		}
		catch (final Exception e)
		{
			throw new MalformedResultException("Given class does not correspond with class saved.");
		}
	}
}

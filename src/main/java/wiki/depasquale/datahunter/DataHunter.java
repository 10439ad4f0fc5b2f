package wiki.depasquale.datahunter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import wiki.depasquale.datahunter.exception.UnimplementedException;
import wiki.depasquale.datahunter.rest.RestBase;
import wiki.depasquale.datahunter.util.DataReadyListener;
import wiki.depasquale.datahunter.util.OnDataChangedListener;

public class DataHunter
{

	enum Kind
	{
		RETRIEVER
	}

	static class Constants
	{
		static final String broadcastAction = "wiki.depasquale.datahunter.GATHER_DATA";

		/**
		 * Default is one hour: 60 * 60 * 1000 = 3,600,000 milliseconds between automatic reloads.
		 */
		static long RETRY_DELAY = 60 * 60 * 1000;
		/**
		 * Passed as the HandlerThread priority of the worker thread, so it only takes effect for a
		 * Retrievr created after it is set.
		 */
		static int THREAD_PRIORITY = Process.THREAD_PRIORITY_LOWEST;
		/**
		 * Copy-on-write, since Retrievr iterates them on its own threads while the caller may
		 * change them.
		 */
		static List<OnDataChangedListener> onDataChangedListeners = new CopyOnWriteArrayList<>();
		static List<RestBase> restBases = new CopyOnWriteArrayList<>();
		static boolean shouldAutoUpdate = true;
	}

	/**
	 * Holds the context passed to init for the life of the process.
	 */
	@SuppressLint("StaticFieldLeak")
	private static DataHunter instance;

	/**
	 * Add a listener to the internal list. If the given value is {@code null} then it clears the list of listeners.
	 *
	 * @param listener The listener to be added.
	 */
	public static void addOnDataChangedListener(final OnDataChangedListener listener)
	{
		if (listener == null)
		{
			Constants.onDataChangedListeners.clear();
		}
		else
		{
			Constants.onDataChangedListeners.add(listener);
		}
	}

	/**
	 * Add a new {@code RestBase} instance to extract data from. If the given value is {@code null} then it clears the list of restBases.
	 *
	 * @param rest The new {@link RestBase} to be extracted from.
	 */
	public static void addRest(final RestBase rest)
	{
		if (rest != null)
		{
			Constants.restBases.add(rest);
		}
		else
		{
			Constants.restBases.clear();
		}
	}

	/**
	 * Asynchronously retrieve the data saved for the given class.
	 *
	 * @param clazz             The target class.
	 * @param dataReadyListener A listener able to receive the retrieved data.
	 * @param <T>               The determined type of the given class.
	 */
	public static <T> void getDataOf(final Class<T> clazz, final DataReadyListener<T> dataReadyListener)
	{
		// Throws a NullPointerException if the Retrievr service has not been created yet, since
		// getInstance returns null until onCreate runs.
		Retrievr.getInstance().retrieveDataAsync(clazz, dataReadyListener);
	}

	private static DataHunter getInstance()
	{
		return instance;
	}

	/**
	 * Every kind must map to a service class here; an unmapped kind throws instead of returning
	 * null.
	 */
	static Intent getServiceIntent(final Kind kind, final Context context)
	{
		switch (kind)
		{
			case RETRIEVER:
				return new Intent(context, Retrievr.class);
			default:
				throw new UnimplementedException("Kind of " + kind + " is unknown to this method.");
		}
	}

	/**
	 * Initialise the library.
	 *
	 * @param context The default context.
	 */
	public static void init(Context context)
	{
		// Only the first call stores a context; later calls keep the original one.
		if (getInstance() == null)
		{
			instance = new DataHunter(context);
		}
		// Starts the service only when no Retrievr exists yet, so repeated init calls do not
		// restart it.
		if (Retrievr.getInstance() == null)
		{
			getInstance().context.startService(getServiceIntent(Kind.RETRIEVER, getInstance().context));
		}
	}

	/**
	 * Reload the data.
	 */
	public static void reload()
	{
		//The broadcast is handled by Receivr, which starts a new gathering of data.
		getInstance().context.sendBroadcast(new Intent(Constants.broadcastAction));
	}

	/**
	 * Remove an {@link OnDataChangedListener} from the internal list.
	 *
	 * @param listener The listener to be removed.
	 */
	public static void removeOnDataChangedListener(final OnDataChangedListener listener)
	{
		// A null listener is ignored here, unlike addOnDataChangedListener where null clears the
		// list.
		if (listener != null)
		{
			Constants.onDataChangedListeners.remove(listener);
		}
	}

	/**
	 * Set whether the data library should automatically retrieve data.
	 *
	 * @param autoUpdate Whether the library should auto update its data.
	 */
	public static void setAutoUpdate(final boolean autoUpdate)
	{
		Constants.shouldAutoUpdate = autoUpdate;
	}

	/**
	 * Replace all listeners in the internal list with the given one. A {@code null} value is ignored.
	 *
	 * @param listener The new {@link OnDataChangedListener} to set.
	 */
	public static void setOnDataChangedListener(final OnDataChangedListener listener)
	{
		if (listener != null)
		{
			Constants.onDataChangedListeners.clear();
			Constants.onDataChangedListeners.add(listener);
		}
	}

	/**
	 * Amount of time between each retry to retrieve information. (in Milliseconds)
	 *
	 * @param retryDelay The amount of time between each retry.
	 */
	public static void setRetryDelay(final long retryDelay)
	{
		Constants.RETRY_DELAY = retryDelay;
	}

	/**
	 * Set what priority the worker thread should have.
	 *
	 * @param threadPriority The priority of the worker thread.
	 */
	public static void setWorkerThreadPriority(final int threadPriority)
	{
		Constants.THREAD_PRIORITY = threadPriority;
	}

	private Context context;

	private DataHunter(final Context context)
	{
		this.context = context;
	}
}

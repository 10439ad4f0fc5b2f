/*
 * Runs as a background service that fetches data from every registered RestBase and stores each
 * emitted object as JSON. The file is named after the class given in the object's Hunter
 * annotation, under a datahunter folder in the app's files directory. Two handler threads divide
 * the work: the delay thread subscribes and schedules the next refresh, while the worker thread
 * writes files, serves reads and notifies listeners. After RETRY_DELAY, auto update sends a
 * broadcast that Receivr turns back into processData.
 */
package wiki.depasquale.datahunter;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.annotation.Annotation;

import rx.Observable;
import rx.Subscriber;

import wiki.depasquale.datahunter.exception.UnimplementedException;
import wiki.depasquale.datahunter.rest.Hunter;
import wiki.depasquale.datahunter.rest.RestBase;
import wiki.depasquale.datahunter.util.DataReadyListener;
import wiki.depasquale.datahunter.util.OnDataChangedListener;

/**
 * Internal, DON'T TOUCH!
 */
public class Retrievr extends Service
{

	/**
	 * Set in onCreate, and null until then. DataHunter.init and Receivr use it to decide whether
	 * the service must be started.
	 */
	private static Retrievr instance;

	protected static Retrievr getInstance()
	{
		return instance;
	}

	private Handler delayHandler, worker;

	/**
	 * Held in a field so removeCallbacks can find the same Runnable and cancel a pending refresh.
	 */
	private final Runnable autoUpdate = () -> sendBroadcast(new Intent(DataHunter.Constants.broadcastAction));

	private void digestAsObject(final File target, final Object object, final Class<?> origin)
	{
		// Writes and reads share one looper, so a read posted after this write sees the finished
		// file.
		worker.post(() -> {
			try
			{
				final FileWriter output = new FileWriter(target);
				try
				{
					output.write(new Gson().toJson(object));
				}
				finally
				{
					output.close();
				}
				// Listeners run on the worker thread, and only after the write succeeded.
				this.notifyListeners(origin);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		});
	}

	private void notifyListeners(final Class<?> c)
	{
		for (final OnDataChangedListener listener : DataHunter.Constants.onDataChangedListeners)
		{
			listener.onDataChanged(c);
		}
	}

	@Override
	public void onCreate()
	{
		instance = this;

		final HandlerThread delayThread = new HandlerThread("HunterDelayManager", Process.THREAD_PRIORITY_BACKGROUND);
		// The priority is read once here, so later changes apply only when the service is
		// recreated.
		final HandlerThread workerThread = new HandlerThread("HunterWorkerManager", DataHunter.Constants.THREAD_PRIORITY);
		delayThread.start();
		workerThread.start();
		this.delayHandler = new Handler(delayThread.getLooper());
		this.worker = new Handler(workerThread.getLooper());

		processData();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Sticky, so if the system kills the service it recreates it, rerunning onCreate and the
		// first fetch.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		return null;
	}

	private <T> void predigestRawData(final T rawData)
	{
		Class<?> origin = null;
		try
		{
			final String name = rawData.getClass().getName();
			// Array emissions are reduced to their element class: "[Lcom.x.Foo;" becomes
			// "com.x.Foo", whose annotation is then read.
			final Class<?> clazz = rawData.getClass().getClassLoader().loadClass(name.startsWith("[L") ? name.substring(2, name.length() - 1) : name);
			for (final Annotation annotation : clazz.getAnnotations())
			{
				if (annotation instanceof Hunter)
				{
					origin = ((Hunter) annotation).value();
				}
			}
			if (origin == null)
			{
				throw new UnimplementedException("Target class not annotated with Hunter annotation.");
			}
			File base = new File(this.getFilesDir(), DataHunter.class.getSimpleName().toLowerCase());
			//noinspection ConstantConditions
			base.mkdirs();
			// The origin's lowercased simple name must match what InternalRetrievr.getFile builds
			// for the class given to getDataOf, or reads find nothing.
			base = new File(base, origin.getSimpleName().toLowerCase());
			digestAsObject(base, rawData, origin);
		}
		catch (final ClassNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	protected void processData()
	{
		this.delayHandler.post(() -> {
			for (final RestBase base : DataHunter.Constants.restBases)
			{
				//noinspection unchecked
				subscribe(base.get());
			}
		});

		if (DataHunter.Constants.shouldAutoUpdate)
		{
			// The next reload goes through the broadcast and Receivr, so the cycle restarts the
			// service if it has died. It replaces the one still pending, so a reload starts no
			// second cycle.
			this.delayHandler.removeCallbacks(this.autoUpdate);
			this.delayHandler.postDelayed(this.autoUpdate, DataHunter.Constants.RETRY_DELAY);
		}
	}

	protected <T> void retrieveDataAsync(final Class<T> targetClass, final DataReadyListener<T> dataReadyListener)
	{
		// The listener receives null when no file exists or it could not be read.
		this.worker.post(() -> dataReadyListener.dataReady(InternalRetrievr.of(this, targetClass)));
	}

	private <T> void subscribe(final Observable<T> observable)
	{
		observable.subscribe(new Subscriber<T>()
		{
			@Override
			public void onCompleted()
			{

			}

			@Override
			public void onError(final Throwable e)
			{
				e.printStackTrace();
			}

			@Override
			public void onNext(final T o)
			{
				// Null emissions are dropped instead of being written.
				if (o != null)
				{
					predigestRawData(o);
				}
			}
		});
	}
}

package wiki.depasquale.datahunter.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;
import wiki.depasquale.datahunter.DataHunter;
import wiki.depasquale.datahunter.Retrievr;
import wiki.depasquale.datahunter.rest.Hunter;
import wiki.depasquale.datahunter.rest.RestBase;

/**
 * The library's example, run by {@code mvn -q test -Dtest=Example} with Robolectric standing for
 * Android. It prints what happens and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Hunter(Weather.class)
	static class Weather
	{
		String sky;
		int degrees;

		Weather(final String sky, final int degrees)
		{
			this.sky = sky;
			this.degrees = degrees;
		}
	}

	/** Saved as an array, so its Hunter value is the array class. */
	@Hunter(City[].class)
	static class City
	{
		String name;

		City(final String name)
		{
			this.name = name;
		}
	}

	/** Never emitted, so nothing is saved for it. */
	@Hunter(Forecast.class)
	static class Forecast
	{
	}

	/** The caller's source: it emits the values it holds when the library gathers. */
	static class Source implements RestBase
	{
		/**
		 * These fields are read on each get(), so changing them shows up in the next gather.
		 */
		Weather weather = new Weather("sunny", 21);
		City[] cities = {new City("Rome"), new City("Oslo")};

		@Override
		public Observable<?> get()
		{
			// Each emitted value is saved on its own, under its class's Hunter value.
			return Observable.just(weather, cities);
		}
	}

	/** The host's part: Android delivers broadcasts on the main looper while the library's threads work. */
	private static void settle() throws InterruptedException
	{
		// 40 rounds of 25 ms give the worker threads about 1 s while the main looper delivers
		// their broadcasts.
		for (int i = 0; i < 40; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	private static void show(final Class<?>... classes) throws InterruptedException
	{
		for (final Class<?> clazz : classes)
		{
			// Forecast was never emitted, so its data is null and Gson prints "null".
			DataHunter.getDataOf(clazz, data -> System.out.println("  getDataOf(" + clazz.getSimpleName() + ") = " + new Gson().toJson(data)));
		}
		settle();
	}

	@Test
	public void run() throws Exception
	{
		final Application application = RuntimeEnvironment.getApplication();
		final Source source = new Source();
		DataHunter.addRest(source);
		DataHunter.addOnDataChangedListener(data -> System.out.println("  changed: " + data.getSimpleName()));
		// The 5000 ms delay matches the 5 s idleFor further down.
		DataHunter.setRetryDelay(5000);
		DataHunter.init(application);

		System.out.println("init: the host creates the service that init asked for");
		// The intent is the one init started, handed on as the host would.
		Robolectric.buildService(Retrievr.class, shadowOf(application).getNextStartedService()).create();
		settle();
		show(Weather.class, City[].class, Forecast.class);

		System.out.println("the source changes, then reload()");
		source.weather = new Weather("rainy", 14);
		DataHunter.reload();
		settle();
		show(Weather.class);

		System.out.println("the source changes, then the auto update after the 5 s retry delay");
		// A gather already scheduled still runs after this, so the 5 s idle below brings in the
		// new values once.
		DataHunter.setAutoUpdate(false);
		source.weather = new Weather("snowy", -2);
		source.cities = new City[] {new City("Turin")};
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		settle();
		show(Weather.class, City[].class);
	}
}

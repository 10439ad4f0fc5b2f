/*
 * These tests drive DataHunter under Robolectric. Each test registers rest sources that emit
 * objects, and init starts the Retrievr service, which the test creates by hand. When the service
 * is created it gathers from the sources, saves JSON under datahunter/ in the app files directory
 * and tells listeners which class changed. Listener calls and getDataOf callbacks come from other
 * threads, so they are collected in blocking queues and read through next, which keeps the main
 * looper idling.
 */
package wiki.depasquale.datahunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;
import wiki.depasquale.datahunter.exception.MalformedResultException;
import wiki.depasquale.datahunter.rest.Hunter;
import wiki.depasquale.datahunter.util.OnDataChangedListener;

/**
 * The library's static fields live through the whole run, so the tests run in name order: the
 * first one sees no Retrievr yet.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataHunterTest
{
	/**
	 * Annotated with its own class, so its JSON, such as {"name":"first"}, is saved to
	 * datahunter/item.
	 */
	@Hunter(Item.class)
	static class Item
	{
		String name;

		Item(String name)
		{
			this.name = name;
		}
	}

	@Hunter(Tag[].class)
	static class Tag
	{
	}

	static class Plain
	{
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the listener that setUp installs, one entry per reported class, and read through
	 * next.
	 */
	private final BlockingQueue<Class<?>> told = new LinkedBlockingQueue<>();
	/**
	 * The rest lambda reads this field at each gather rather than when the lambda is added, so
	 * job5 can change it before reload and get "second" back.
	 */
	private String name = "first";

	@Before
	public void setUp()
	{
		// Passing null clears every rest source (job4 ends with only gatherItem's source counted),
		// and setting the listener replaces all earlier ones, so no test sees another test's
		// state.
		DataHunter.addRest(null);
		DataHunter.setOnDataChangedListener(told::add);
		DataHunter.setAutoUpdate(false);
	}

	/** Idles the main looper, where broadcasts are delivered, until the worker thread hands something on. */
	private static <T> T next(BlockingQueue<T> queue) throws InterruptedException
	{
		// 500 polls of 10 ms bound the wait to about five seconds, after which null is returned;
		// job6 relies on that null to show that nothing more arrives.
		for (int i = 0; i < 500; i++)
		{
			// The main looper is idled before each poll because broadcasts are only delivered
			// there.
			shadowOf(Looper.getMainLooper()).idle();
			T value = queue.poll(10, TimeUnit.MILLISECONDS);
			if (value != null)
			{
				return value;
			}
		}
		return null;
	}

	private static <T> T read(Class<T> clazz) throws InterruptedException
	{
		BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
		// The data is wrapped in an array because LinkedBlockingQueue rejects null elements, and
		// getDataOf hands over null when nothing is saved.
		DataHunter.getDataOf(clazz, data -> got.add(new Object[] {data}));
		return clazz.cast(next(got)[0]);
	}

	private void initWithItemRest()
	{
		DataHunter.addRest(() -> Observable.just(new Item(name)));
		DataHunter.init(app);
	}

	private void gatherItem()
	{
		initWithItemRest();
		// Robolectric does not create a service on startService, so creating it here is what runs
		// the gather.
		Robolectric.buildService(Retrievr.class).create();
	}

	@Test
	public void job1_initStartsRetrievrWhichGathersAndSaves() throws Exception
	{
		initWithItemRest();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Retrievr.class.getName(), started.getComponent().getClassName());

		// With the service already started, reload stops it and starts it again, as the next two
		// asserts show.
		DataHunter.reload();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Retrievr.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(Retrievr.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		Robolectric.buildService(Retrievr.class, started).create();
		assertEquals(Item.class, next(told));
		File saved = new File(app.getFilesDir(), "datahunter/item");
		assertEquals("{\"name\":\"first\"}", new String(Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void job2_getDataOfReadsSavedData() throws Exception
	{
		gatherItem();
		assertEquals(Item.class, next(told));
		assertEquals("first", read(Item.class).name);
	}

	@Test
	public void job3_listenersAreAddedReplacedAndRemoved() throws Exception
	{
		OnDataChangedListener first = c -> { }, second = c -> { };
		// A null add is ignored, leaving the list empty, and removing null leaves the list
		// unchanged.
		DataHunter.addOnDataChangedListener(null);
		assertEquals(Arrays.asList(), DataHunter.Constants.onDataChangedListeners);
		DataHunter.addOnDataChangedListener(first);
		DataHunter.addOnDataChangedListener(second);
		DataHunter.removeOnDataChangedListener(null);
		DataHunter.removeOnDataChangedListener(first);
		assertEquals(Arrays.asList(second), DataHunter.Constants.onDataChangedListeners);
		DataHunter.setOnDataChangedListener(null);
		DataHunter.setOnDataChangedListener(first);
		assertEquals(Arrays.asList(first), DataHunter.Constants.onDataChangedListeners);

		// This listener removes itself while it is being notified; the told listener added after
		// it must still get Item.
		DataHunter.setOnDataChangedListener(new OnDataChangedListener()
		{
			@Override
			public void onDataChanged(Class<?> data)
			{
				DataHunter.removeOnDataChangedListener(this);
			}
		});
		DataHunter.addOnDataChangedListener(told::add);
		gatherItem();
		assertEquals(Item.class, next(told));
	}

	@Test
	public void job4_addRestAddsAndNullClears() throws Exception
	{
		DataHunter.addRest(() -> Observable.just(new Plain()));
		DataHunter.addRest(null);
		gatherItem();
		assertEquals(Item.class, next(told));
		// The Plain source was cleared by addRest(null), so only the Item source from gatherItem
		// remains.
		assertEquals(1, DataHunter.Constants.restBases.size());
	}

	@Test
	public void job5_reloadGathersAgain() throws Exception
	{
		gatherItem();
		assertEquals(Item.class, next(told));
		name = "second";
		DataHunter.reload();
		assertEquals(Item.class, next(told));
		assertEquals("second", read(Item.class).name);
	}

	@Test
	public void job6_autoUpdateRepeatsUntilTurnedOff() throws Exception
	{
		DataHunter.setAutoUpdate(true);
		DataHunter.setRetryDelay(1000);
		gatherItem();
		assertEquals(Item.class, next(told));
		DataHunter.reload();
		assertEquals(Item.class, next(told));
		// With the 1000 ms retry delay, one second of looper time brings the next automatic
		// gather.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(Item.class, next(told));
		DataHunter.setAutoUpdate(false);
		// A gather that was already scheduled still reports once after auto update is turned off;
		// the second idle then gives none.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(Item.class, next(told));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertNull(next(told));
	}

	@Test
	public void job7_workerThreadHasTheSetPriority() throws Exception
	{
		DataHunter.setWorkerThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
		gatherItem();
		BlockingQueue<Integer> priority = new LinkedBlockingQueue<>();
		// The callback reads the priority of its own thread, which is the worker thread whose
		// priority was set above.
		DataHunter.getDataOf(Item.class, data -> priority.add(Process.getThreadPriority(Process.myTid())));
		assertEquals(Process.THREAD_PRIORITY_DEFAULT, (int) next(priority));
	}

	@Test
	public void rules_arrayIsSavedUnderElementHunterValueAndPlainItemIsNot() throws Exception
	{
		// Plain has no Hunter annotation, so nothing is saved for it. The sources report in the
		// order they were added, so Tag[] comes before Item.
		DataHunter.addRest(() -> Observable.just(new Plain()));
		DataHunter.addRest(() -> Observable.just(new Tag[] {new Tag(), new Tag()}));
		gatherItem();
		assertEquals(Tag[].class, next(told));
		assertEquals(Item.class, next(told));
		assertEquals(2, read(Tag[].class).length);
		assertFalse(new File(app.getFilesDir(), "datahunter/plain").exists());
	}

	@Test
	public void rules_nothingSavedGivesNullAndUnparsableFileThrows() throws Exception
	{
		gatherItem();
		// Nothing was saved for Plain, so the callback gets null.
		assertNull(read(Plain.class));
		try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), "datahunter/plain")))
		{
			// "[1]" cannot be parsed as a Plain, so reading it throws MalformedResultException.
			writer.write("[1]");
		}
		assertThrows(MalformedResultException.class, () -> InternalRetrievr.of(app, Plain.class));
	}
}

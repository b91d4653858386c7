package com.mivorio.dev130378.app175220;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: starts the activities asked for, binds
 * AudioService for the screens, runs the services the app starts (one instance a class, an
 * IntentService's work on its own thread) and the main thread's work, until what is awaited has
 * happened.
 */
final class Host {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/** Every intent a service was started with, in order. */
	final List<Intent> started = new ArrayList<>();

	Host() {
		// Any bind to AudioService gets the binder of the instance service() keeps, so screens and
		// tests share one AudioService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(null));
	}

	/** Starts the activity the intent names, as far as resumed and shown. */
	Activity start(Intent intent) {
		try {
			// setup() drives the activity through create, start, resume and visible.
			final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			activities.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** @return the running service of the class, created when it is not running yet */
	<T extends Service> T service(Class<T> type) {
		return type.cast(controller(type.getName()).get());
	}

	private ServiceController<? extends Service> controller(String className) {
		// There is one controller per class name, so a later start reaches the same instance, as
		// on a device.
		ServiceController<? extends Service> controller = running.get(className);
		if (controller == null) {
			try {
				// Only create() runs here. Start commands come from run(), in order.
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			running.put(className, controller);
		}
		return controller;
	}

	/** Runs the main thread's work due now and the services started meanwhile, until none is left. */
	void run() {
		shadowOf(Looper.getMainLooper()).idle();
		// Each turn takes one started intent. Services started during that turn queue up and are
		// taken in later turns.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
			final ServiceController<? extends Service> controller = controller(intent.getComponent().getClassName());
			// The startId is the intent's 1-based position in started.
			controller.withIntent(intent).startCommand(0, started.size());
			if (controller.get() instanceof IntentService) {
				// An IntentService works on its private looper. Idling that looper runs
				// onHandleIntent before the next intent is taken.
				shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
			}
			// The main looper is idled again so that what the worker posted back is delivered
			// before the next intent.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the app until the condition holds; work on other threads (tasks, downloads) gets 20 s. */
	void await(String what, BooleanSupplier condition) {
		// The 20 s are wall-clock time, for threads the loopers do not drive. The 5 ms sleep gives
		// those threads time between rounds.
		final long end = System.currentTimeMillis() + 20000;
		for (run(); !condition.getAsBoolean(); run()) {
			// fail() throws, which ends the loop.
			if (System.currentTimeMillis() > end) fail("waited in vain for " + what);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** @return the last intent a service of the class was started with, or null */
	Intent lastStarted(Class<? extends Service> type) {
		// The search runs newest first, so the last start wins.
		for (int i = started.size() - 1; i >= 0; i--) {
			if (started.get(i).getComponent().getClassName().equals(type.getName())) return started.get(i);
		}
		return null;
	}

	/**
	 * Ends the activities started, so that they take their receivers off the app-wide
	 * LocalBroadcastManager (which outlives a test), then the services, so that their threads end.
	 */
	void stop() {
		for (ActivityController<? extends Activity> controller : activities) controller.pause().stop().destroy();
		for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
	}
}

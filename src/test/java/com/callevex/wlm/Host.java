package com.callevex.wlm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;

import com.callevex.wlm.net.restClient.HttpConnection;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.widget.ContactDivot;

import org.apache.http.client.HttpClient;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.HttpsStandIn;
import standin.XmppStandIn;

/**
 * The system's part for the app in its Robolectric host, shared by the tests and the start command.
 * Robolectric records startService, stopService and startActivity instead of running them: this runs
 * the main looper with the device clock, and creates, starts, stops and launches what was recorded, as
 * the system would, and no more.
 */
public final class Host {

	private static final long STEP_MS = 10;

	private static final Map<ComponentName, ServiceController<? extends Service>> SERVICES = new LinkedHashMap<>();
	private static final ArrayList<ActivityController<? extends Activity>> ACTIVITIES = new ArrayList<>();
	private static final ArrayList<Activity> RESUMED = new ArrayList<>();
	/** The Smack connections opened since the process started: none reconnects after its end. */
	private static final ArrayList<Connection> CONNECTIONS = new ArrayList<>();
	private static final ConnectionCreationListener OPENED = connection -> {
		synchronized (CONNECTIONS) {
			CONNECTIONS.add(connection);
		}
	};
	private static final String REST_HANDLER = "com.callevex.wlm.net.restClient.WlmConnectionHandler";
	private static final String CONNECTION_MANAGER = "com.callevex.wlm.net.restClient.ConnectionManager";
	private static final String LOADER_TASK = "android.support.v4.content.ModernAsyncTask";
	private static Application sApplication;
	private static int sStartId;

	private Host() {
	}

	/** Starts the stand-in servers of stubs/ (once per JVM). */
	public static void startStandIns() {
		XmppStandIn.start();
		HttpsStandIn.start();
		Connection.removeConnectionCreationListener(OPENED);
		Connection.addConnectionCreationListener(OPENED);
	}

	/** The launcher's intent for the app. */
	public static Intent launcherIntent() {
		final Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Starts an activity as the system does for this intent, runs the looper, returns the top activity. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		RuntimeEnvironment.getApplication().startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		run(0);
		return (T) top();
	}

	/** The activity on top of the app's task, or null. */
	public static Activity top() {
		return ACTIVITIES.isEmpty() ? null : ACTIVITIES.get(ACTIVITIES.size() - 1).get();
	}

	/** The user leaves the app (home key) and comes back: the top activity is stopped and started again. */
	public static void leaveAndReturn() {
		pauseTop();
		ACTIVITIES.get(ACTIVITIES.size() - 1).stop().restart();
		resumeTop();
		run(0);
	}

	/** The running service of that class, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		reset();
		final ServiceController<? extends Service> controller = SERVICES.get(
				new ComponentName(RuntimeEnvironment.getApplication(), cls));
		return controller == null ? null : (T) controller.get();
	}

	/** Runs the app for about that many milliseconds of real and device time. */
	public static void run(long ms) {
		runUntil(() -> false, ms);
	}

	/** Runs the app until the condition holds, for at most that many milliseconds; says whether it held. */
	public static boolean runUntil(BooleanSupplier condition, long ms) {
		return runUntil(condition, ms, true);
	}

	/** The same; a process that is ending (dispatch false) starts, stops and launches nothing more. */
	private static boolean runUntil(BooleanSupplier condition, long ms, boolean dispatch) {
		final long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
			if (dispatch) {
				dispatch();
			}
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return condition.getAsBoolean();
	}

	/**
	 * The app's static state that outlives an Application in the one Robolectric JVM but not a process:
	 * class, field, and the value a new process starts with (a collection, array or flag is emptied instead).
	 */
	private static final Object[][] PROCESS_STATE = {
			{ "com.callevex.wlm.net.session.OAuthSessionManager", "CACHED_USER", null },
			{ "com.callevex.wlm.net.session.OAuthSessionManager", "sCachedTimestamp", 0L },
			{ "com.callevex.wlm.net.xmppClient.XmppService", "sXmppHost", null },
			{ "com.callevex.wlm.net.xmppClient.XmppService", "sXmppPort", 5222 },
			{ "com.callevex.wlm.net.xmppClient.XmppService", "sIsAloneOnBackground", false },
			{ "com.callevex.wlm.net.xmppClient.XmppService", "sNotificationOnScreenForUser", null },
			{ "com.callevex.wlm.livesdk.SignInActivity", "sOnScreen", false },
			{ "com.callevex.wlm.ui.activity.MessengerActivity", "sFocused", false },
			{ "com.callevex.wlm.ui.fragment.RosterFragment", "sFbConnecting", false },
			{ "com.callevex.wlm.ads.AdsManager", "sInstance", null },
			{ "com.callevex.wlm.ads.AdsManager", "sEnabled", true },
			{ "com.callevex.wlm.billing.BillingHelper", "sBillingHelper", null },
			{ "com.callevex.wlm.ui.adapter.ChatViewPagerAdapter", "sInstance", null },
			{ "com.callevex.wlm.ui.widget.ChatComposer", "sPhotoTakenUri", null },
			{ "com.callevex.wlm.ui.widget.ChatComposer", "sUploadExtras", null },
			{ "com.callevex.wlm.ui.widget.ChatViewPager", "sPendingActivityCode", Integer.MIN_VALUE },
			{ "com.callevex.wlm.ui.widget.ChatViewPager", "sPendingActivityResult", null },
			{ "com.callevex.wlm.net.restClient.WlmRestClient$Holder", "ON_HOLD", null },
			{ REST_HANDLER, "thread", null },
			{ "com.callevex.wlm.WlmApplication", "RECEIVERS", null },
			{ "com.callevex.wlm.facebook.xmpp.FacebookChatConnection", "sConnectionListeners", null },
			{ "com.callevex.wlm.ui.smiley.AnimatedSpannableStringBuilder", "VIEW_CACHE", null },
			{ "com.callevex.wlm.data.DbUtils", "BULK_PENDING_OPERATIONS", null },
			{ "com.callevex.wlm.data.DbUtils", "sPendingBulkScheduled", null }, };

	/** Ends every activity and service, then the app's process state, as the end of its process would. */
	public static void shutdown() {
		reset();
		for (int i = ACTIVITIES.size() - 1; i >= 0; i--) {
			final ActivityController<? extends Activity> controller = ACTIVITIES.get(i);
			if (RESUMED.remove(controller.get())) {
				controller.pause();
			}
			controller.stop().destroy();
		}
		ACTIVITIES.clear();
		for (ServiceController<? extends Service> controller : SERVICES.values()) {
			controller.destroy();
		}
		SERVICES.clear();
		// the shared REST thread drops its queued work (a destroyed WlmRestService has quit it already); the
		// app's threads, AsyncTasks and HTTP tasks end their work before the process state goes, starting nothing
		final HandlerThread rest = (HandlerThread) getStatic(REST_HANDLER, "thread");
		if (rest != null) {
			rest.quit();
		}
		runUntil(Host::ended, 10000, false);
		// what is left ends as the process does: no connection reconnects, and one that a destroyed service
		// was still opening drops its queued listener work and its socket
		synchronized (CONNECTIONS) {
			for (Connection connection : CONNECTIONS) {
				((ConnectionConfiguration) ReflectionHelpers.getField(connection, "config")).setReconnectionAllowed(false);
				final Object reader = ReflectionHelpers.getField(connection, "packetReader");
				final Socket socket = ReflectionHelpers.getField(connection, "socket");
				try {
					if (reader != null) {
						((ExecutorService) ReflectionHelpers.getField(reader, "listenerExecutor")).shutdownNow();
					}
					if (socket != null) {
						socket.close();
					}
				} catch (IOException e) {
					// closed already
				}
			}
			CONNECTIONS.clear();
		}
		// a Smack 3.2.1 writer that missed the wake-up at its connection's end waits for ever: woken, it ends
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Smack Packet Writer")) {
				thread.interrupt();
			}
		}
		runUntil(Host::ended, 10000, false);
		try {
			for (Object[] state : PROCESS_STATE) {
				final Field field = Class.forName((String) state[0]).getDeclaredField((String) state[1]);
				field.setAccessible(true);
				final Object value = field.get(null);
				if (value instanceof Collection) {
					((Collection<?>) value).clear();
				} else if (value instanceof Map) {
					// under the lock that the app's own flush of the map holds while it walks it
					synchronized (value) {
						((Map<?, ?>) value).clear();
					}
				} else if (value instanceof AtomicBoolean) {
					((AtomicBoolean) value).set(false);
				} else if (value instanceof Object[]) {
					Arrays.fill((Object[]) value, null);
				} else {
					field.set(null, state[2]);
				}
			}
			// the app's static HTTP clients keep no connection
			for (String client : new String[] { "HTTP_CLIENT_DOWN", "HTTP_CLIENT_UP" }) {
				final Field field = HttpConnection.class.getDeclaredField(client);
				field.setAccessible(true);
				((HttpClient) field.get(null)).getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
			}
			// Smack's own listeners stay; the app's listeners end with its process.
			final Field listeners = Connection.class.getDeclaredField("connectionEstablishedListeners");
			listeners.setAccessible(true);
			((Collection<?>) listeners.get(null)).removeIf(l -> l != OPENED && l.getClass().getName().startsWith("com.callevex.wlm."));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reset() {
		if (sApplication != RuntimeEnvironment.getApplication()) {
			sApplication = RuntimeEnvironment.getApplication();
			SERVICES.clear();
			ACTIVITIES.clear();
			RESUMED.clear();
			// Robolectric keeps sticky broadcasts in a plain map; the app sends them from its XMPP and REST
			// threads while the main thread registers receivers
			try {
				final Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
				final Field sticky = ShadowInstrumentation.class.getDeclaredField("stickyIntents");
				sticky.setAccessible(true);
				sticky.set(instrumentation, new ConcurrentHashMap<Object, Object>((Map<?, ?>) sticky.get(instrumentation)));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			// statics that a process takes from its application when their class loads
			putStatic(UIUtils.class, "DISPLAY_METRICS", sApplication.getResources().getDisplayMetrics());
			putStatic(ContactDivot.class, "AVATAR_DIR", new File(sApplication.getCacheDir(), "avatar"));
			// a process starts with the providers of its manifest, in their order
			try {
				for (ProviderInfo provider : sApplication.getPackageManager().getPackageInfo(sApplication.getPackageName(),
						PackageManager.GET_PROVIDERS).providers) {
					sApplication.getContentResolver().acquireContentProviderClient(provider.authority).release();
				}
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Plays the system's part for what the app recorded since the last call. */
	private static void dispatch() {
		reset();
		final ShadowApplication shadow = shadowOf(sApplication);
		final PackageManager pm = sApplication.getPackageManager();
		Intent intent;
		while ((intent = shadow.getNextStoppedService()) != null) {
			final ComponentName name = component(intent, pm.resolveService(intent, 0));
			final ServiceController<? extends Service> controller = name == null ? null : SERVICES.remove(name);
			if (controller != null) {
				controller.destroy();
			}
		}
		for (Iterator<ServiceController<? extends Service>> it = SERVICES.values().iterator(); it.hasNext();) {
			final ServiceController<? extends Service> controller = it.next();
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				it.remove();
				controller.destroy();
			}
		}
		while ((intent = shadow.getNextStartedService()) != null) {
			final ComponentName name = component(intent, pm.resolveService(intent, 0));
			if (name == null) {
				continue;
			}
			ServiceController<? extends Service> controller = SERVICES.get(name);
			if (controller == null) {
				controller = Robolectric.buildService(serviceClass(name), intent).create();
				SERVICES.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++sStartId);
		}
		while ((intent = shadow.getNextStartedActivity()) != null) {
			final ComponentName name = component(intent, pm.resolveActivity(intent, 0));
			if (name != null && name.getPackageName().equals(sApplication.getPackageName())) {
				start(name, intent);
			}
		}
		for (int i = ACTIVITIES.size() - 1; i >= 0; i--) {
			final ActivityController<? extends Activity> controller = ACTIVITIES.get(i);
			if (finished(controller.get())) {
				ACTIVITIES.remove(i);
				if (RESUMED.remove(controller.get())) {
					controller.windowFocusChanged(false).pause();
				}
				controller.stop().destroy();
			}
		}
		resumeTop();
	}

	private static void start(ComponentName name, Intent intent) {
		final ActivityController<? extends Activity> existing = find(name);
		final int launchMode = activityInfo(name).launchMode;
		final boolean reuse = existing != null && (launchMode != ActivityInfo.LAUNCH_MULTIPLE
				|| (intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0);
		pauseTop();
		if (reuse) {
			ACTIVITIES.remove(existing);
			ACTIVITIES.add(existing);
			existing.newIntent(intent);
		} else {
			final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(name),
					intent).setup().windowFocusChanged(true);
			ACTIVITIES.add(controller);
			RESUMED.add(controller.get());
		}
		resumeTop();
	}

	private static void pauseTop() {
		if (!ACTIVITIES.isEmpty()) {
			final ActivityController<? extends Activity> top = ACTIVITIES.get(ACTIVITIES.size() - 1);
			if (RESUMED.remove(top.get())) {
				top.windowFocusChanged(false).pause();
			}
		}
	}

	private static void resumeTop() {
		if (!ACTIVITIES.isEmpty()) {
			final ActivityController<? extends Activity> top = ACTIVITIES.get(ACTIVITIES.size() - 1);
			if (!RESUMED.contains(top.get()) && !finished(top.get())) {
				top.resume().windowFocusChanged(true);
				RESUMED.add(top.get());
			}
		}
	}

	private static ActivityController<? extends Activity> find(ComponentName name) {
		for (ActivityController<? extends Activity> controller : ACTIVITIES) {
			if (controller.get().getComponentName().equals(name) && !finished(controller.get())) {
				return controller;
			}
		}
		return null;
	}

	/**
	 * Whether the app's threads, AsyncTasks (its loaders' too) and HTTP tasks have ended (Smack's keep-alive
	 * timers run no app code: a closed connection's timer ends when it next wakes).
	 */
	private static boolean ended() {
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(REST_HANDLER)
				|| t.getName().startsWith("Smack") && !t.getName().startsWith("Smack Keep Alive"))
				&& idle(AsyncTask.THREAD_POOL_EXECUTOR) && idle(getStatic(LOADER_TASK, "THREAD_POOL_EXECUTOR"))
				&& idle(getStatic(CONNECTION_MANAGER, "sPool"))
				&& idle(getStatic(CONNECTION_MANAGER, "sWatchdog"));
	}

	/** Whether a thread pool has run every task it was given. */
	private static boolean idle(Object executor) {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
		return pool.getTaskCount() == pool.getCompletedTaskCount();
	}

	private static Object getStatic(String cls, String name) {
		return ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(Host.class.getClassLoader(), cls), name);
	}

	/** Sets a static field, final or not (sun.misc.Unsafe: reflection does not set static finals). */
	private static void putStatic(Class<?> cls, String name, Object value) {
		try {
			final Field field = cls.getDeclaredField(name);
			final Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
			final Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);
			final Object unsafe = theUnsafe.get(null);
			unsafeClass.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe,
					unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, field),
					unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, field), value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether finish() was called, whatever the activity's own isFinishing() says (a soft restart says no). */
	private static boolean finished(Activity activity) {
		try {
			final Field finished = Activity.class.getDeclaredField("mFinished");
			finished.setAccessible(true);
			return finished.getBoolean(activity);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ComponentName component(Intent intent, ResolveInfo info) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		if (info == null) {
			return null;
		}
		return info.activityInfo != null
				? new ComponentName(info.activityInfo.packageName, info.activityInfo.name)
				: info.serviceInfo == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	private static ActivityInfo activityInfo(ComponentName name) {
		try {
			return sApplication.getPackageManager().getActivityInfo(name, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("activity not in the manifest: " + name, e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(ComponentName name) {
		try {
			return (Class<? extends Activity>) Class.forName(name.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(ComponentName name) {
		try {
			return (Class<? extends Service>) Class.forName(name.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Base activity that tells registered listeners when it is created, started, stopped and
 * destroyed. Listeners join through addLifeCycleListener, which ignores null and duplicates, and
 * leave through removeLifeCycleListener. LifeCycleAdapter gives empty bodies so a listener can
 * override only the events it needs. Each event is sent after the superclass call, walking the
 * list from last to first. A listener that removes itself during its callback therefore does not
 * make another one be skipped. Only listeners registered before super.onCreate runs receive the
 * created event.
 */
package com.callevex.wlm.ui.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MonitoredActivity extends NoSearchActivity {

	public static class LifeCycleAdapter implements LifeCycleListener {

		@Override
		public void onActivityCreated(MonitoredActivity activity) {
		}

		@Override
		public void onActivityDestroyed(MonitoredActivity activity) {
		}

		@Override
		public void onActivityStarted(MonitoredActivity activity) {
		}

		@Override
		public void onActivityStopped(MonitoredActivity activity) {
		}

	}

	public interface LifeCycleListener {

		public void onActivityCreated(MonitoredActivity activity);

		public void onActivityDestroyed(MonitoredActivity activity);

		public void onActivityStarted(MonitoredActivity activity);

		public void onActivityStopped(MonitoredActivity activity);

	}

	/**
	 * Kept in registration order. Dispatch runs backwards, so the newest listener is called first.
	 */
	private final List<LifeCycleListener> mListeners;

	public MonitoredActivity() {
		super();
		mListeners = new ArrayList<MonitoredActivity.LifeCycleListener>();
	}

	public final void addLifeCycleListener(LifeCycleListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public final void removeLifeCycleListener(LifeCycleListener listener) {
		mListeners.remove(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A listener added during this loop is appended past the current index and is not called
		// in this pass.
		for (int i = mListeners.size() - 1; i >= 0; i--) {
			mListeners.get(i).onActivityCreated(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (int i = mListeners.size() - 1; i >= 0; i--) {
			mListeners.get(i).onActivityDestroyed(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (int i = mListeners.size() - 1; i >= 0; i--) {
			mListeners.get(i).onActivityStarted(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (int i = mListeners.size() - 1; i >= 0; i--) {
			mListeners.get(i).onActivityStopped(this);
		}
	}

}

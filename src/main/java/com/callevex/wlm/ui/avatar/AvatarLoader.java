package com.callevex.wlm.ui.avatar;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.util.LruCache;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;
import com.callevex.wlm.utilities.Utils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AvatarLoader implements Handler.Callback, SharedPreferences.OnSharedPreferenceChangeListener {
	/** Provides access to an AvatarLoader */
	public interface AvatarLoaderContext {
		public AvatarLoader getAvatarLoader();
	}
	/** thread names */
	private static final String LOADER_THREAD_NAME = "AvatarLoader";
	/** message types */
	private static final int MESSAGE_REQUEST_LOADING = 1;
	private static final int MESSAGE_PHOTOS_LOADED = 2;
	/** enable avatar animations */
	private static boolean sEnableGifAnimation = false;
	/** Shared preference key for animations */
	public static final String PREF_ANIMATED = WlmApplication.getStr(R.string.preference_general_animatedavatars_k);

	/**
	 * Maintains the state of a particular photo.
	 */
	private static class DataHolder {
		private static final int NEEDED = 0;
		private static final int LOADING = 1;
		private static final int LOADED = 2;
		private static final int RESOURCE = 3;
		final String photoId;
		int state;
		/** Filesystem location/id */
		String avatarUrl;
		/** True for Facebook contacts */
		final boolean isFbContact;
		int resourceId;
		Object loadedData;
		/** Is the data an animation? */
		boolean isAnimated;

		public DataHolder(String photoId, int state, boolean fbContact) {
			this.photoId = photoId;
			this.state = state;
			isFbContact = fbContact;
		}

		void load(Object data) {
			state = LOADED;
			loadedData = data;
			isAnimated = ContactDivot.isAnimated(data);
		}

		void setResource(int resId) {
			resourceId = resId;
			state = RESOURCE;
			isAnimated = ContactDivot.isAnimated(resId);
		}

		@Override
		public String toString() {
			return new StringBuilder("Holder for id:").append(photoId).append(" has state:").append(state).append(
					". rId? ").append(resourceId).
			append(
					", bRef? ").append(loadedData != null).toString();
		}
	}

	/**
	 * The limit is in bytes for loaded bitmaps and movies. Other entries count as the default size
	 * of 1. A 96x96 ARGB_8888 bitmap has 384 row bytes * 96 rows = 36864 bytes, so about 28 such
	 * avatars fit.
	 */
	private final LruCache<String, DataHolder> mDataCache = new LruCache<String, DataHolder>(1048576) {
		@Override
		protected int sizeOf(String key, DataHolder value) {
			// Placeholder holders with no data count as 1 each, so they barely press on the limit.
			if (value == null || value.loadedData == null) {
				return super.sizeOf(key, value);
			}
			/** Returns the total number of bytes of memory used by this object. */
			final int imageSize;
			if (value.loadedData instanceof Bitmap) {
				final Bitmap image = (Bitmap)value.loadedData;
				imageSize = image.getRowBytes() * image.getHeight();
			} else if (value.loadedData instanceof MovieHolder) {
				final MovieHolder image = (MovieHolder)value.loadedData;
				imageSize = image.getByteCount();
				return imageSize;
			} else {
				imageSize = super.sizeOf(key, value);
			}
			return imageSize;
		}
	};
	/** Maps each view being loaded against the corresponding photo ID. */
	private final ConcurrentHashMap<ContactDivot, String> mPendingRequests;
	private final Handler mMainThreadHandler;

	/**
	 * Creates a new AvatarLoader
	 */
	public AvatarLoader() {
		mPendingRequests = new ConcurrentHashMap<ContactDivot, String>();
		mMainThreadHandler = new Handler(this);
		sEnableGifAnimation = PreferencesManager.getBoolean(R.string.preference_general_animatedavatars_k,
				R.bool.preference_general_animatedavatars);
		PreferencesManager.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void finalize() throws Throwable {
		PreferencesManager.unregisterOnSharedPreferenceChangeListener(this);
		super.finalize();
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// When animation is switched on, every cached entry is reset so that it is reloaded with
		// animation. When it is switched off, only animated entries are reset.
		if (PREF_ANIMATED.equals(key)) {
			sEnableGifAnimation = sharedPreferences.getBoolean(key, false);
			final Map<String, DataHolder> dataMap = mDataCache.snapshot();
			for (DataHolder value : dataMap.values()) {
				if (sEnableGifAnimation || value.isAnimated) {
					// taken out and put back so that the cache counts the holder's new size
					mDataCache.remove(value.photoId);
					value.state = DataHolder.NEEDED;
					value.loadedData = null;
					mDataCache.put(value.photoId, value);
				}
			}
		}
	}

	public void loadPhoto(ContactDivot view, String photoId, int resId) {
		DataHolder holder = mDataCache.get(photoId);
		// A miss creates a NEEDED holder. The view is dropped from the queue and re-added below if
		// the photo is not ready.
		if (holder == null || !holder.photoId.equals(photoId)) {
			// The view has been assigned a new photo ID. Cancel the previous
			// request and put this view on
			// top of the queue, in case it wasn't already in the queue.
			mPendingRequests.remove(view);
			holder = new DataHolder(photoId, DataHolder.NEEDED, view.isFbContact());
			holder.avatarUrl = view.getAvatarUrl();
			mDataCache.put(photoId, holder);
		}
		if (resId >= 0) {
			holder.setResource(view.getResourceFromAvatarId());
		}
		
		// Passes false here, while the worker's result path passes true.
		boolean loaded = loadCachedPhoto(view, holder, false);
		if (loaded) {
			// The photo has already been loaded, so no need to wait for the
			// worker thread .
			mPendingRequests.remove(view);
		} else {
			// Put this view in the queue and let the worker thread pick it up.
			mPendingRequests.put(view, photoId);
			// Called on every miss. requestLoading() collapses repeated calls into one message.
			requestLoading();
		}
	}

	public void refreshCacheFor(ContactDivot view, String photoId) {
		mDataCache.put(photoId, new DataHolder(photoId, DataHolder.NEEDED, view.isFbContact()));
		mPendingRequests.put(view, photoId);
		requestLoading();
	}

	/**
	 * Checks if the photo is present in cache. if so, sets the photo on view.
	 * 
	 * @return false if loading the photo needs to be deferred
	 */
	private static boolean loadCachedPhoto(ContactDivot view, DataHolder holder, boolean defaultToEmptyAvatar) {
		// Returns false for NEEDED and LOADING, and for LOADED with no data. In those cases a
		// placeholder is shown and the caller keeps the view queued.
		boolean result = false;
		if (holder == null) {
			return false;
		}
		switch (holder.state) {
		case DataHolder.RESOURCE:
			view.setImageResource(holder.resourceId);
			result = true;
			break;
		case DataHolder.LOADING:
		case DataHolder.NEEDED:
			view.setImageResource(holder.isFbContact ? R.drawable.fb_no_avatar : R.drawable.avatar_missing);
			break;
		case DataHolder.LOADED:
			if (holder.loadedData == null) {
				Logging.i(view.getBoundUser(), "database contains no bytes for the photo");
				view.setImageResource(holder.isFbContact ? R.drawable.fb_no_avatar : R.drawable.avatar_missing);
				return false;
			}
			view.setImageData(defaultToEmptyAvatar, holder.loadedData);
			result = true;
			break;
		default:
			// Only the four DataHolder states are valid.
			throw new IllegalArgumentException();
		}
		return result;
	}

	/**
	 * Stops loading images, kills the image loader thread and clears all
	 * caches.
	 */
	public void stop() {
		pause();
		if (this.mLoaderThread != null) {
			// HandlerThread.quit() exists only from Eclair on. Before that the thread is just
			// dropped.
			if (Utils.IS_ECLAIR) {
				this.mLoaderThread.quit();
			}
			this.mLoaderThread = null;
		}
		this.mPendingRequests.clear();
		this.mDataCache.evictAll();
	}

	public void pause() {

	}

	public void resume() {

	}

	/**
	 * Sends a requestLoading message to the {@link LoaderThread}. If already
	 * loading, does nothing.
	 */
	public void requestLoading() {
		// The flag stays set until handleMessage runs, so bursts of requests send a single
		// message.
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		// Any message clears the flag, including MESSAGE_PHOTOS_LOADED, so a new request can be
		// posted while the worker is busy.
		mLoadingRequested = false;
		switch (msg.what) {
		case MESSAGE_PHOTOS_LOADED:
			// While paused, results are not applied and views stay in mPendingRequests.
			if (!mPaused) {
				processLoadedImages();
			}
			handled = true;
			break;

		case MESSAGE_REQUEST_LOADING:
			// Runs on the main thread. stop() clears the field, so a later request starts a fresh
			// thread.
			if (mLoaderThread == null) {
				mLoaderThread = new LoaderThread(this);
				mLoaderThread.start();
			}
			mLoaderThread.requestLoading();
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Goes over pending loading requests and displays loaded photos.
	 */
	private void processLoadedImages() {
		synchronized (mPendingRequests) {
			Iterator<ContactDivot> iterator = mPendingRequests.keySet().iterator();
			while (iterator.hasNext()) {
				ContactDivot view = iterator.next();
				String photoId = mPendingRequests.get(view);
				// A detached view is dropped from the queue, and its photo is dropped from the
				// cache too.
				if (view.getParent() == null) {
					iterator.remove();
					// The view has already gone, so replenish the cache.
					mDataCache.remove(photoId);
					mPendingRequests.remove(view);
					Logging.i(view.getBoundUser(), "view has been detached");
					continue;
				}
				DataHolder holder = mDataCache.get(photoId);
				boolean loaded = loadCachedPhoto(view, holder, true);
				if (loaded) {
					iterator.remove();
				} else {
					// Put the photo onto the queue again.
					mPendingRequests.put(view, photoId);
				}
			}
		}
	}

	private boolean mPaused;

	/** Set to true when a requestLoading is queued. */
	private boolean mLoadingRequested;
	/**
	 * The thread that was previously responsible for loading the photos. Saved
	 * so that it can be stopped if a new loader is created.
	 */
	private LoaderThread mLoaderThread;

	/**
	 * A loading thread, that maps the photo IDs against the local filesystem.
	 * Loads the requested photos and then queues up a
	 * MESSAGE_PHOTOS_LOADED message for the UI thread.
	 */
	private class LoaderThread extends HandlerThread implements Handler.Callback {
		private Handler mLoaderThreadHandler;
		private final AvatarLoader mLoader;

		public LoaderThread(AvatarLoader loader) {
			super(LOADER_THREAD_NAME);
			this.mLoader = loader;
		}

		/**
		 * Sends a message to this thread to load requested photos.
		 */
		public void requestLoading() {
			// getLooper() blocks until this thread has started its looper.
			if (mLoaderThreadHandler == null) {
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		/**
		 * Receives the above message, loads photos and then sends a message to
		 * the main thread to process them.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			loadPhotosFromFilesystem();
			// Always notifies the main thread, even when nothing new was loaded.
			return mLoader.mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
		}

		/**
		 * Loads the avatar data for each requested photo.
		 */
		private void loadPhotosFromFilesystem() {
			final ConcurrentHashMap<ContactDivot, String> pendingRequests = mLoader.mPendingRequests;
			// Works on a snapshot map, but the holders are the same objects, so state changes
			// reach the live cache.
			final Map<String, DataHolder> loaderCache = mLoader.mDataCache.snapshot();
			for (String id : pendingRequests.values()) {
				DataHolder holder = loaderCache.get(id);
				// Skips holders that already have data and those showing a bundled resource.
				if (holder != null && holder.loadedData == null) {
					if (holder.state != DataHolder.RESOURCE) {
						try {
							holder.state = DataHolder.LOADING;
							Object avatarData = ContactDivot.loadAvatarData(id, holder.isFbContact, holder.avatarUrl,
									sEnableGifAnimation);
							// On null, the holder stays LOADING, so the view keeps its placeholder
							// and stays queued.
							if (avatarData != null) {
								// add so it pushes it at the top (most recent)
								mLoader.mDataCache.remove(holder.photoId);
								holder.load(avatarData);
								mLoader.mDataCache.put(holder.photoId, holder);
							}
						} catch (OutOfMemoryError e) {
							Logging.e(e);
						}
					}
				}
			}
		}
	}
}

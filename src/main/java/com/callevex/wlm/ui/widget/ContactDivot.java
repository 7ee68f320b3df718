/*
 * Shows a contact's avatar image with a presence background, an overlay level, an optional blocked
 * icon and an optional message-bubble divot on one side. Binding a user registers a receiver for
 * that user's sticky status broadcast. Incoming intents are coalesced through one shared handler
 * and then applied as new avatar ids or presence. Static helpers read the cached avatar file (GIF
 * as a Movie, anything else as a Bitmap), request a download when the file is missing, save
 * downloaded images, and write the avatar id and hash to the contact provider before
 * re-broadcasting the change.
 */
package com.callevex.wlm.ui.widget;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.restClient.WlmRestService;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.net.xmppClient.LivePresence;
import com.callevex.wlm.ui.activity.ProfileActivity;
import com.callevex.wlm.ui.avatar.AvatarLoader;
import com.callevex.wlm.ui.avatar.FastBitmapDrawable;
import com.callevex.wlm.ui.avatar.MovieHolder;
import com.callevex.wlm.utilities.HashingStream;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * onDraw loads the overlay drawables and allocates the overlay RectF lazily, on the first draw
 * after creation or a size change.
 */
@SuppressLint("DrawAllocation")
public class ContactDivot extends MovieView implements View.OnClickListener, Divot {
	
    public static final int OVERLAY_FAVORITE = 3;
    public static final int OVERLAY_FAVORITE_CHAT= 4;
    public static final int OVERLAY_FAVORITE_NEW = 5;
    /**
     * Overlay levels are stored by setImageLevel and passed to the overlay drawable's level in
     * onDraw; OVERLAY_NEW and OVERLAY_FAVORITE_NEW also start the translate shake animation.
     */
    public static final int OVERLAY_IDLE = 0;
	public static final int OVERLAY_CHAT = 1;
	public static final int OVERLAY_NEW = 2;
	/**
	 * The per-user action is this prefix plus the user id; the user's own status uses the prefix
	 * plus "ME" instead.
	 */
	public static final String ACTION_BROADCAST_STATUS = "com.callevex.wlm.avatar.STATUS_UPDATE.";
	public static final String ACTION_BROADCAST_MYSTATUS = ACTION_BROADCAST_STATUS+"ME";
	public static final IntentFilter FILTER_BROADCAST_MYSTATUS = new IntentFilter(ACTION_BROADCAST_MYSTATUS);
	
	/**
	 * Avatar ids of zero or more index the built-in AVATAR_ARRAY, while negative ids mean the
	 * image comes from the cached file; -1 marks a file saved as PNG and -2 one saved as GIF.
	 */
	public static final int AVATAR_PNG = -1;
	public static final int AVATAR_GIF = -2;
	/**
	 * Used as the default when a status intent's avatar_uri extra cannot be read as an int, which
	 * sends the avatar down the cached-file path.
	 */
	public static final int AVATAR_MISSING = Integer.MIN_VALUE;

	public static final int DEFAULT_SIZE = 96;

	/**
	 * Target edge length in pixels for PNG avatars written by saveAsPNG.
	 */
	private static final float LARGE_AVATAR_SIZE = WlmApplication.getR().getDimensionPixelSize(R.dimen.avatar_large);
	
	/**
	 * Cache directory holding one file per user, named by getAvatarFile.
	 */
	private static final File AVATAR_DIR = new File(WlmApplication.getInstance().getCacheDir(), "avatar");
	private static final String FILE_NAME_PATTERN = "\\W+";
	private static final String MIME_GIF = "image/gif";
	public static final TypedArray AVATAR_ARRAY = WlmApplication.getR().obtainTypedArray(
			R.array.avatars);
	/**
	 * Kept sorted so isAnimated can use a binary search.
	 */
	private static final int[] AVATAR_GIF_ARRAY = getGifResourceIds();
	/**
	 * One shared bounds-only options object; each decode through it overwrites its out fields,
	 * which loadAvatarData reads straight afterwards.
	 */
	private static final BitmapFactory.Options JUST_DECODE = makeJustDecodeOptions();
	private static Animation ANIM_ROTATE = AnimationUtils.loadAnimation(WlmApplication.getInstance(),
			R.anim.rotate_shake);
	private static Animation ANIM_TRANSLATE = AnimationUtils.loadAnimation(
			WlmApplication.getInstance(),
			R.anim.translate_shake);

	/**
	 * Starts at Integer.MIN_VALUE so each view gets a distinct number, used as the Message.what of
	 * its handler messages so that only its own pending message is removed.
	 */
	private static final AtomicInteger INSTANCE_COUNT = new AtomicInteger(
			Integer.MIN_VALUE);
	/**
	 * Null until bindToContact succeeds; isBinded, getTag, onClick and the handler all test it.
	 */
	private String mBoundUser = null;
	private boolean mPresenceOverlay = true;
	private boolean mChatStatusOverlay = false;
	/**
	 * Created only when the presence overlay is off; onDraw draws the position stroke only when it
	 * is non-null.
	 */
	private transient Paint mPaint = null;
	private int mOverlayLevel = OVERLAY_IDLE;
	private static final transient float sStrokeWidth = 1.2f;
	private final int mInstanceNumber = INSTANCE_COUNT.getAndIncrement();
	/**
	 * Created by the first view that initializes and then shared by every instance; a Handler
	 * built this way runs on the looper of the thread that created it.
	 */
	private static Handler sHandler;
	private int mAvatarId;
	/**
	 * Positions 1 to 3 use the right bubble and 4 to 6 the left one; computeBounds also handles
	 * 11.
	 */
	private int mPosition;
	private float mDensity;
	private Drawable mDrawable;
	private int mDrawableIntrinsicWidth;
	private int mDrawableIntrinsicHeight;
	private Drawable mOverlayDrawable;
	private Drawable mBlockedOverlay;
	/**
	 * Not a rectangle: left and top hold the canvas translation, and right and bottom hold the x
	 * and y scale factors.
	 */
	private RectF mOverlayRect;
	private boolean mIsMe;
	private boolean mIsFbContact;
	private String mAvatarUrl;
	private String mProfileUrl;
	/**
	 * Stays null until the first bind, so reBind registers nothing for an unbound view.
	 */
	private IntentFilter mStatusReceiverFilter;
	private AvatarLoader mAvatarLoader;
	private boolean mIsBlocked;
	
	public ContactDivot(Context context) {
		super(context);
		initialize(null);
	}

	public ContactDivot(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public ContactDivot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}

	/**
	 * Array entries that are not resources become 0; the result is sorted for isAnimated.
	 */
	private static final int[] getGifResourceIds() {
		TypedArray gifs = WlmApplication.getR().obtainTypedArray(R.array.avatars_gif);
		int len = gifs.length();
		int[] ids = new int[len];
		for (int i = 0; i < len; i++) {
			ids[i] = gifs.getResourceId(i, 0);
		}
		Arrays.sort(ids);
		return ids;
	}

	private static final BitmapFactory.Options makeJustDecodeOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		return options;
	}

	/**
	 * The handler applies a coalesced status intent only if the view is still bound to the user it
	 * was bound to when the broadcast arrived, so intents for an earlier binding are dropped.
	 */
	private static final Handler initHandler() {
		return new Handler(new Handler.Callback() {

			@Override
			public final boolean handleMessage(Message msg) {
				final MessageData data = (MessageData) msg.obj;
				final ContactDivot avatar = data.avatar;
				if (avatar.mBoundUser != null
						&& avatar.mBoundUser.equals(data.userId)) {
					Intent intent = data.intent;
					// Without a loader, setAvatarWithoutLoader applies the new id synchronously;
					// with a loader, a negative (file-based) id refreshes the loader's cache for
					// the user and any other id loads the built-in photo.
					if (intent.hasExtra("avatar_uri")) {
						avatar.mAvatarId = intent
								.getIntExtra("avatar_uri",
										AVATAR_MISSING);
						if (avatar.mAvatarLoader == null) {
							avatar.setAvatarWithoutLoader();
						} else {
							if (avatar.mAvatarId < 0) {
								avatar.mAvatarLoader.refreshCacheFor(avatar,
										avatar.mBoundUser);
							} else {
								avatar.mAvatarLoader.loadPhoto(avatar,
										avatar.mBoundUser, avatar.mAvatarId);
							}
						}
					}
					if (intent.hasExtra("live_presence")) {
						try {
							// Any exception while mapping the int extra to a presence value leaves
							// the current background unchanged.
							LivePresence.VALUES presence = LivePresence.VALUES.valueOf(intent.getIntExtra(
									"live_presence", -1));
							avatar.setBackgroundPresence(presence.ordinal());
						} catch (Exception e) {
							// unknown presence value, background left as is
						}
					}
				}
				return true;
			}
		});
	}

	/**
	 * Reads the unnamespaced XML attributes "chat", "presence" and "position". Without attrs the
	 * defaults are chat off, presence on and position 0, which has no bubble. Avatars load through
	 * the context's AvatarLoader when the context provides one; otherwise they load synchronously.
	 */
	private final void initialize(final AttributeSet attrs) {
		if (attrs != null) {
			mChatStatusOverlay = attrs.getAttributeBooleanValue(null, "chat",
					false);
			mPresenceOverlay = attrs.getAttributeBooleanValue(null, "presence",
					true);
			mPosition = attrs.getAttributeListValue(null, "position",
					sPositionChoices, -1);
		}
		if (!mPresenceOverlay) {
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
			mPaint.setColor(0xffd5d5d5);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(sStrokeWidth);
		}
		mDensity = getContext().getResources().getDisplayMetrics().density;
		setOnClickListener(this);
		Context context = getContext();
		if (context instanceof AvatarLoader.AvatarLoaderContext) {
			mAvatarLoader = ((AvatarLoader.AvatarLoaderContext) context).getAvatarLoader();
	}
		if (sHandler == null) {
			sHandler = initHandler();
		}
		setDrawable();
	}

	/**
	 * Any position outside 1 to 6 leaves mDrawable as it was. The intrinsic sizes are cached for
	 * computeBounds and getFarOffset.
	 */
	private void setDrawable() {
		Resources r = getContext().getResources();
		switch (mPosition) {
		case 1:
		case 2:
		case 3:
			mDrawable = r.getDrawable(R.drawable.msg_bubble_right);
			break;
		case 4:
		case 5:
		case 6:
			mDrawable = r.getDrawable(R.drawable.msg_bubble_left);
			break;
		}
		if (mDrawable != null) {
			mDrawableIntrinsicWidth = mDrawable.getIntrinsicWidth();
			mDrawableIntrinsicHeight = mDrawable.getIntrinsicHeight();
		}
	}

	/**
	 * Binds as a non-Facebook, unblocked contact with no avatar or profile URL.
	 */
	public final void bindToContact(final String userId, final boolean isMe,
			final int avatarId, final int presenceState) {
		bindToContact(userId, isMe, avatarId, presenceState, false, false, null, null);
	}
	
	/**
	 * Does nothing when userId is null or equals the bound user, so binding the same user again
	 * neither reloads the avatar nor updates presence. The filter is set before reBind so the
	 * receiver listens for the new user, and mAvatarId is set before loadAvatar reads it.
	 */
	public final void bindToContact(final String userId, final boolean isMe,
			final int avatarId, final int presenceState, final boolean isFbcontact, boolean isBlocked, 
			String uri, String profile) {
		if (userId != null && !userId.equals(mBoundUser)) {
			mIsMe = isMe;
			mIsBlocked = isBlocked;
			// Clearing the overlay drawable makes onDraw reload the Facebook or regular overlay to
			// match the new flag.
			if(mIsFbContact != isFbcontact){
				mOverlayDrawable = null;
				mIsFbContact = isFbcontact;
			}
			mAvatarUrl = uri;
			mProfileUrl = profile;
			mBoundUser = userId;
			// The user's own status shares the static filter; every other bind builds a new
			// per-user filter.
			mStatusReceiverFilter = mIsMe ? FILTER_BROADCAST_MYSTATUS : new IntentFilter(
					ACTION_BROADCAST_STATUS + mBoundUser);
			reBind();
			mAvatarId = avatarId;
			loadAvatar();
			setBackgroundPresence(presenceState);
		}
	}

	/**
	 * Registers again so that broadcasts are received while the view is on screen.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mIsDetached = false;
		reBind();
	}

	@Override
	protected void onDetachedFromWindow() {
		unBind();
		mIsDetached = true;
		super.onDetachedFromWindow();
	}
	
	/**
	 * The receiver is registered on the application context, so it stays active until this is
	 * called.
	 */
	public void unBind(){
		WlmApplication.getInstance().unregisterReceiver(mStatusReceiver);
	}
	
	private boolean mIsDetached = false;
	
	/**
	 * Always unregisters first so the receiver never holds two registrations. Registering for a
	 * sticky broadcast delivers the current sticky intent at once, so the latest stored status for
	 * the user reaches the receiver right after binding.
	 */
	public void reBind(){
		unBind();
		if(!mIsDetached && mStatusReceiverFilter != null){
			WlmApplication.getInstance().registerReceiver(mStatusReceiver, mStatusReceiverFilter);
		}
	}
	
	public final boolean isBinded(){
		return mBoundUser != null;
	}

	/**
	 * R.id.tag_ID returns the bound user id instead of a stored tag.
	 */
	@Override
	public final Object getTag(final int key) {
		return key == R.id.tag_ID ? mBoundUser : super.getTag(key);
	}
	
	public final String getBoundUser(){
		return mBoundUser;
	}
	
	public final int getAvatarId(){
		return mAvatarId;
	}
	
	/**
	 * Resets the view to an offline background and the placeholder avatar.
	 */
	public final void reInitDisplay(){
		setBackgroundPresence(LivePresence.VALUES.OFFLINE.ordinal());
		setImageResource(mIsFbContact ? R.drawable.fb_no_avatar :  R.drawable.avatar_bluemannxl);
	}
	
	/**
	 * Strips every run of non-word characters from the id, so "john.doe@x" becomes the file
	 * "johndoex".
	 */
	public static final File getAvatarFile(final String userId){
		return new File(AVATAR_DIR, userId.replaceAll(FILE_NAME_PATTERN, ""));
	}

	private final void loadAvatar(){
		if (mAvatarLoader == null) {
			setAvatarWithoutLoader();
		} else {
			setAvatarWithLoader();
		}
	}

	private final void setAvatarWithLoader() {
		mAvatarLoader.loadPhoto(this, mBoundUser, mAvatarId);
	}
	
	/**
	 * Facebook contacts always get the Facebook placeholder; other contacts index AVATAR_ARRAY,
	 * falling back to the default avatar.
	 */
	public final int getResourceFromAvatarId(){
		return mIsFbContact ? R.drawable.fb_no_avatar : AVATAR_ARRAY.getResourceId(mAvatarId, R.drawable.avatar_bluemannxl);
	}
	
	/**
	 * Runs on the calling thread. A negative id reads the cached file; when the file is missing,
	 * loadAvatarData requests a download and returns null, and the placeholder is shown instead.
	 */
	private final void setAvatarWithoutLoader() {
		if (mAvatarId < 0) {
			Object data = loadAvatarData(mBoundUser, mIsFbContact, mAvatarUrl, true);
			if (data instanceof MovieHolder) {
				setImageMovie((MovieHolder) data);
			} else if (data instanceof Bitmap) {
				setImageDrawable(makeDrawableFrom((Bitmap) data));
			} else{
				setImageResource(mIsFbContact ? R.drawable.fb_no_avatar : R.drawable.avatar_bluemannxl);
			}
		} else {
			setImageResource(getResourceFromAvatarId());
		}
	}

	/**
	 * An id of 0 or more gives an android.resource URI ending in the numeric resource id; a
	 * negative id gives a file URI for the cached avatar path.
	 */
	public static final String getUriString(final int id, final String userId) {
		return id > -1 ? "android.resource://" + WlmApplication.getInstance().getPackageName()
				+ "/drawable/"
				+ AVATAR_ARRAY.getResourceId(id, R.drawable.avatar_bluemannxl)
				: "file://" + getAvatarFile(userId).getPath();
	}

	public static final Object loadAvatarData(final String userId, 
			final boolean allowMovie){
		return loadAvatarData(userId, false, null, allowMovie);
	}
	
	/**
	 * Returns a MovieHolder, a Bitmap or null. When allowMovie is false, a GIF is decoded as a
	 * still bitmap. A missing file starts a download with an update time of 0 and returns null.
	 */
	public static final Object loadAvatarData(final String userId, 
			final boolean isFbContact, final String uri,
			final boolean allowMovie) {
		Object data = null;
		File avatarFile = getAvatarFile(userId);
		if (avatarFile.exists()) {
			String path = avatarFile.getPath();
			if (allowMovie) {
				// A bounds-only decode fills outMimeType without allocating pixels.
				BitmapFactory.decodeFile(path, JUST_DECODE);
				if (MIME_GIF.equals(JUST_DECODE.outMimeType)) {
					InputStream is = null;
					try {
						is = new FileInputStream(path);
						// available() is taken as the file length and the bytes are read in a
						// single call.
						int len = is.available();
						byte[] bytes = new byte[len];
						is.read(bytes);
						Movie movie = Movie.decodeByteArray(bytes, 0, len);
						bytes = null;
						if (movie != null && movie.width() > 0
								&& movie.height() > 0) {
							data = new MovieHolder(movie, len);
							return data;
						}
					} catch (Throwable e) {
						// unreadable gif, decoded as a plain bitmap below
					} finally {
						IOUtils.closeQuietly(is);
					}
					// Reached when the GIF could not be read or decoded to a movie with a positive
					// size; the file is then decoded as a plain bitmap.
					Logging.w("invalid gif file!", avatarFile.length());
				}
			}
			data = BitmapFactory.decodeFile(path);
		} else {
			requestAvatarDownload(userId, isFbContact, uri, 0);
		}
		return data;
	}

	/**
	 * The URL is added only for Facebook contacts.
	 */
	private static final void requestAvatarDownload(final String userId, final boolean isFbContact, final String uri,
			final long updatedTime) {
		Bundle extras = new Bundle(3);
		extras.putString("user_id", userId);
		extras.putLong("xmpp_updated_time", updatedTime);
		if(isFbContact){
			extras.putString("avatar_url", uri);
		}
		WlmRestService.startService(WlmRestService.ACTION_GET_AVATAR, null, extras);
	}

	/**
	 * A resource id is animated when it appears in the sorted GIF avatar array.
	 */
	public static final boolean isAnimated(final int id) {
		return Arrays.binarySearch(AVATAR_GIF_ARRAY, id) > -1;
	}

	public static final boolean isAnimated(final Object data) {
		return data instanceof MovieHolder;
	}

	@Override
	final boolean isMovie(final int id) {
		return isAnimated(id);
	}

	public static final Drawable makeDrawableFrom(final Bitmap bitmap) {
		return new FastBitmapDrawable(bitmap);
	}

	public final void setBackgroundPresence(final int presence) {
		setBackgroundPresence(this, presence);
	}

	/**
	 * Only acts on a ContactDivot whose presence overlay is on. Any value other than available,
	 * away or busy, including unknown ones, shows the offline background; the chat flag selects
	 * the chat variant of each background.
	 */
	public static final void setBackgroundPresence(final ImageView imgView,
			final int presence) {
		if (imgView instanceof ContactDivot) {
			ContactDivot avatar = (ContactDivot) imgView;
			if (avatar.mPresenceOverlay) {
				if (presence == LivePresence.VALUES.AVAILABLE.ordinal()) {
					avatar.setBackgroundResource(avatar.mChatStatusOverlay ? R.drawable.chat_contact_online
							: R.drawable.contact_online);
				} else if (presence == LivePresence.VALUES.AWAY.ordinal()) {
					avatar.setBackgroundResource(avatar.mChatStatusOverlay ? R.drawable.chat_contact_away
							: R.drawable.contact_away);
				} else if (presence == LivePresence.VALUES.BUSY.ordinal()) {
					avatar.setBackgroundResource(avatar.mChatStatusOverlay ? R.drawable.chat_contact_busy
							: R.drawable.contact_busy);
				} else {
					avatar.setBackgroundResource(avatar.mChatStatusOverlay ? R.drawable.chat_contact_offline
							: R.drawable.contact_offline);
				}
			}
		}
	}

	/**
	 * Does nothing when the drawable is already shown. mutate() keeps the fade's alpha changes off
	 * any drawable state shared with other users of the same resource.
	 */
	public synchronized final void setImageDrawableCrossfade(
			final Drawable drawable) {
		final Drawable cur = getDrawable();
		if (drawable != cur) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[] { cur,
					drawable.mutate() });
			td.setCrossFadeEnabled(true);
			setImageDrawable(td);
			td.startTransition(getResources().getInteger(
					android.R.integer.config_shortAnimTime));
		}
	}

	/**
	 * A null bitmap is ignored and the current image is kept.
	 */
	public void setImageBitmap(Bitmap bitmap, boolean animate) {
		if (bitmap != null) {
			if (animate) {
				setImageDrawableCrossfade(makeDrawableFrom(bitmap));
			} else {
				setImageDrawable(makeDrawableFrom(bitmap));
			}
		}
	}

	/**
	 * Data that is neither a MovieHolder nor a Bitmap, including null, is ignored.
	 */
	public void setImageData(boolean animate, Object data) {
		if (data instanceof MovieHolder) {
			setImageMovie((MovieHolder) data);
		} else if (data instanceof Bitmap) {
			setImageBitmap((Bitmap) data, animate);
		}
	}

	/**
	 * Stores the level for the overlay instead of passing it to the superclass. postInvalidate
	 * lets this be called from any thread.
	 */
	@Override
	public final void setImageLevel(final int level) {
		if (mOverlayLevel != level) {
			mOverlayLevel = level;
			switch (mOverlayLevel) {
			case OVERLAY_NEW:
			case OVERLAY_FAVORITE_NEW:
				startAnimation(ANIM_TRANSLATE);
				break;
			}
			postInvalidate();
		}
	}

	@Override
	protected final void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		int width = getWidth();
		int height = getHeight();
		if (mOverlayDrawable == null) {
			Resources res = getContext().getResources();
			mOverlayDrawable = res
					.getDrawable(mIsFbContact ? R.drawable.contact_fb_overlay : R.drawable.contact_overlay);
			if (mPresenceOverlay) {
				mOverlayDrawable.setBounds(0, 0, width, height);
			} else {
				int pad = res
						.getDimensionPixelSize(R.dimen.avatar_overlay_padding);
				mOverlayDrawable.setBounds(0, 0, width + pad, height + pad);
			}
		}
		if(mIsBlocked && mBlockedOverlay == null){
			mBlockedOverlay = getContext().getResources().getDrawable(R.drawable.ic_blocked);
			mBlockedOverlay.setBounds(0, 0, width, height);
		}
		// Example: clip bounds of 0,0,96,96 on a 96 by 96 view give a translation of 0,0 and a
		// scale of 1,1.
		if (mOverlayRect == null) {
			Rect bounds = canvas.getClipBounds();
			float wScale = ((float) bounds.width()) / width;
			float hScale = ((float) bounds.height()) / height;
			mOverlayRect = new RectF(bounds.left, bounds.top, wScale, hScale);
		}
		RectF overlayRect = mOverlayRect;
		canvas.translate(overlayRect.left, overlayRect.top);
		canvas.scale(overlayRect.right, overlayRect.bottom);
	
		// presence | chat overlay
		if (mIsFbContact || mOverlayLevel != OVERLAY_IDLE) {
			mOverlayDrawable.setLevel(mOverlayLevel);
			mOverlayDrawable.draw(canvas);
		}
		
		if(mIsBlocked){
			mBlockedOverlay.draw(canvas);
		}

		// position stroke
		if(mPaint!=null){
			switch (mPosition) {
			case 1:
			case 2:
			case 3:
				// Positions 1 to 3 get the stroke on the left edge and 4 to 6 on the right edge.
				canvas.drawRect(0, 0, sStrokeWidth, height, mPaint);
				break;
			case 4:
			case 5:
			case 6:
				canvas.drawRect(width - sStrokeWidth, 0, width, height, mPaint);
				break;
			}
		}

		// bubble background
		if (mDrawable != null) {
			computeBounds(canvas);
			mDrawable.draw(canvas);
		}
		canvas.restore();
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the translation and scale are recomputed; overlay drawables keep the bounds set
		// when they were created.
		mOverlayRect = null; // regen on next draw
	}

	/**
	 * The content is wrapped so a digest is taken as it is read. A GIF content type is stored
	 * verbatim as AVATAR_GIF, and anything else is decoded and stored as a PNG. The hash and id
	 * reach the database only when saving reports success. On any exception, avatar id 0 with no
	 * hash is written and broadcast instead.
	 */
	public static final void saveAvatar(final String userId,
			final BufferedHttpEntity entity)  {
		File avatarFile = getAvatarFile(userId);
		InputStream is = null;
		try {
			boolean saved = false;
			int avatarId;
			avatarFile.getParentFile().mkdirs();
			avatarFile.createNewFile();
			Header type = entity.getContentType();
			is = new HashingStream(entity.getContent());
			if (type != null
					&& type.getValue().equalsIgnoreCase(MIME_GIF)) {
				saved = saveAsGIF(is, avatarFile);
				avatarId = AVATAR_GIF;
			} else {
				saved = saveAsPNG(is, avatarFile);
				avatarId = AVATAR_PNG;
			}
			if (saved) {
				String sha = ((HashingStream) is).getDigest();
				updateAvatarInDatabase(userId, avatarId, sha);
			}
		} catch (Exception e) {
			updateAvatarInDatabase(userId, 0, null);
			Logging.printException(e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * The 64 KB mark lets the stream be reset after the bounds-only pass so the same bytes can be
	 * decoded again.
	 */
	private static final boolean saveAsPNG(final InputStream inputstream,
			final File saveFile) throws IOException, FileNotFoundException {
		boolean saved = false;

		InputStream bufferedInputStream = new BufferedInputStream(inputstream,
				65536);// 64k

		FileOutputStream os = new FileOutputStream(saveFile);
		try {
			BitmapFactory.Options justDecode = makeJustDecodeOptions();
			justDecode.inJustDecodeBounds = true;
			bufferedInputStream.mark(65536);
			BitmapFactory.decodeStream(bufferedInputStream, null, justDecode);
			int actualWidth = StrictMath.min(justDecode.outWidth,
					justDecode.outHeight);
			// k becomes the smallest power of two not below ratio, and the sample size is half of
			// it, so the decoded shorter side stays at or above the target. Example with a target
			// of 200: a 1000 by 800 image gives ratio 4, k 4 and sample size 2, which decodes to
			// 500 by 400.
			int ratio = actualWidth / (int) LARGE_AVATAR_SIZE;
			int k = 1;
			while (k < ratio) {
				k = k << 1;
			}
			justDecode.inJustDecodeBounds = false;
			// A ratio of 0 or 1 leaves k at 1, giving a sample size of 0, which BitmapFactory
			// treats as 1.
			justDecode.inSampleSize = k >> 1;
			bufferedInputStream.reset();
			Bitmap largeBitmap = BitmapFactory.decodeStream(
					bufferedInputStream, null, justDecode);
			int bitmapWidth = largeBitmap.getWidth();
			int bitmapHeight = largeBitmap.getHeight();

			int cropSize = StrictMath.min(bitmapWidth, bitmapHeight);
			// Continuing the example: cropSize 400 gives a factor of 0.5, so the centre square
			// starting at 50,0 is scaled down to 200 by 200.
			float factor = LARGE_AVATAR_SIZE / cropSize;
			// An exact factor of 1 needs no scaling, only a centre crop when the bitmap is not
			// square.
			if (factor != 1.0f) {
				Matrix matrix = new Matrix();
				matrix.setScale(factor, factor);
				Bitmap scaledBitmap = Bitmap.createBitmap(largeBitmap,
						(bitmapWidth - cropSize) >> 1,
						(bitmapHeight - cropSize) >> 1, cropSize, cropSize,
						matrix, true);
				// PNG is lossless, so the quality argument is ignored.
				saved = scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
				scaledBitmap.recycle();
			} else {
				if (bitmapWidth != bitmapHeight) {
					Bitmap smallBitmap = Bitmap.createBitmap(largeBitmap,
							(bitmapWidth - cropSize) >> 1,
							(bitmapHeight - cropSize) >> 1, cropSize, cropSize);
					saved = smallBitmap.compress(Bitmap.CompressFormat.PNG, 0,
							os);
					smallBitmap.recycle();
				} else {
					saved = largeBitmap.compress(Bitmap.CompressFormat.PNG, 0,
							os);
				}
			}
			largeBitmap.recycle();
		} finally {
			IOUtils.closeQuietly(os);
		}
		return saved;
	}

	/**
	 * Failures surface as exceptions, which saveAvatar catches.
	 */
	private static final boolean saveAsGIF(InputStream is, final File saveFile) throws IOException, FileNotFoundException {
		Utils.streamToFile(is, saveFile);
		return true;
	}

	/**
	 * Used when the user picks a built-in avatar: the id is stored and broadcast, and the cached
	 * file is deleted.
	 */
	public static final void saveAvatar(final String userId, final int avatarId) {
		updateAvatarInDatabase(userId, avatarId, null);
		getAvatarFile(userId).delete();
	}

	/**
	 * Updates every contact row with the matching user_id, then broadcasts the new avatar id on
	 * the user's own action or on the per-user action.
	 */
	private static final void updateAvatarInDatabase(final String userId,
			final int avatarId, final String sha) {
		boolean isMe = userId.equals(OAuthSessionManager.getMyUserId());
		Logging.i("avatar updated for", userId, isMe, "with", avatarId, sha);
		ContentValues values = new ContentValues(2);
		values.put("avatar_uri", avatarId);
		values.put("avatar_hash", sha);
		WlmApplication.getResolver().update(ProviderConstants.CONTENT_URI_CONTACT_OTHER, values,
				"user_id = ?", new String[] { userId });
		broadcast(isMe, userId, "avatar_uri", avatarId);
	}

	/**
	 * registerReceiver with a null receiver returns the current sticky intent without registering,
	 * so earlier extras such as presence are kept. avatar_uri is removed first so a later
	 * presence-only broadcast does not make receivers reload the avatar. A null value removes the
	 * key.
	 */
	public static final void broadcast(final boolean isMe, final String userId, final String key,
			final Serializable value) {
		IntentFilter targetAction = isMe ? FILTER_BROADCAST_MYSTATUS : new IntentFilter(ACTION_BROADCAST_STATUS + userId);
		Intent intent = WlmApplication.getInstance().registerReceiver(null, targetAction);
		if (intent == null) {
			intent = new Intent(isMe ? ACTION_BROADCAST_MYSTATUS : ACTION_BROADCAST_STATUS
					+ userId);
		} else {
			intent.removeExtra("avatar_uri");
		}
		if (key != null) {
			if (value == null) {
				intent.removeExtra(key);
			} else {
				intent.putExtra(key, value);
			}
		}
		WlmApplication.getInstance().sendStickyBroadcast(intent);
	}

	/**
	 * Unbound views ignore clicks; bound ones open the profile with the user id, profile URL and
	 * Facebook flag.
	 */
	@Override
	public void onClick(View v) {
		if(mBoundUser!=null){
			Context context = getContext();
			Intent intent = new Intent(context, ProfileActivity.class);
			intent.putExtra("user_id", mBoundUser);
			intent.putExtra("profile_url", mProfileUrl);
			intent.putExtra("is_fb_contact", mIsFbContact);
			context.startActivity(intent);
		}		
	}
	
	/**
	 * Checks the disk each time it is called to report whether the avatar file exists.
	 */
	@Override
	public final String toString(){
		return "user: " + mBoundUser + " is me? " + mIsMe +
				". Avatar id: " + mAvatarId + " is downloaded? " + getAvatarFile(mBoundUser).exists();
	}

	// ******** DIVOT *********//
	@Override
	public final void setPosition(int position) {
		mPosition = position;
		setDrawable();
		invalidate();
	}
	
	@Override
	public final int getPosition(){
		return mPosition;
	}

	@Override
	public final float getCloseOffset() {
		return 12 * mDensity;
	}

	@Override
	public float getFarOffset() {
		return getCloseOffset() + mDrawableIntrinsicHeight;
	}
	@Override
	public final ImageView asImageView() {
		return this;
	}

	/**
	 * Positions 1 and 4 put the bubble at the top offset, 2 and 5 centre it on halfWidth (the
	 * vertical centre only when the view is square), 3 and 6 put it at the bottom offset, and 11
	 * centres it along the bottom edge. Positions 1 to 3 hug the left edge and 4 to 6 the right.
	 * Example: height 96, offset 24 and bubble height 20 give position 3 a top of 52 and a bottom
	 * of 72. Other positions keep the previous bounds.
	 */
	private final void computeBounds(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int halfWidth = width >> 1;
		int offset = (int) getCloseOffset();
		int left = 0;
		int top = 0;
		switch (mPosition) {
		// right
		case 1:
			mDrawable.setBounds(left, top + offset, left
					+ mDrawableIntrinsicWidth, top + offset
					+ mDrawableIntrinsicHeight);
			break;
		case 2:
			mDrawable.setBounds(left, halfWidth - (mDrawableIntrinsicHeight >> 1),
					left + mDrawableIntrinsicWidth, halfWidth
							+ (mDrawableIntrinsicHeight >> 1));
			break;
		case 3:
			mDrawable.setBounds(left, top + height - offset
					- mDrawableIntrinsicHeight, left + mDrawableIntrinsicWidth,
					top + height - offset);
			break;
		// left
		case 4:
			mDrawable.setBounds(left + width - mDrawableIntrinsicWidth, top
					+ offset, left + width, top + offset
					+ mDrawableIntrinsicHeight);
			break;
		case 5:
			mDrawable.setBounds(left + width - mDrawableIntrinsicWidth, halfWidth
					- (mDrawableIntrinsicHeight >> 1), left + width, halfWidth
					+ (mDrawableIntrinsicHeight >> 1));
			break;
		case 6:
			mDrawable.setBounds(left + width - mDrawableIntrinsicWidth, top
					+ height - offset - mDrawableIntrinsicHeight, left + width,
					top + height - offset);
			break;
		case 11:
			mDrawable.setBounds(left + halfWidth - (mDrawableIntrinsicWidth >> 1),
					top + height - mDrawableIntrinsicHeight, left + halfWidth
							+ (mDrawableIntrinsicWidth >> 1), top + height);
			break;
		}
	}
	
	public final boolean isFbContact(){
		return mIsFbContact;
	}
	
	public final String getAvatarUrl(){
		return mAvatarUrl;
	}
	
	/**
	 * Records the user bound when the broadcast arrived so the handler can drop intents that
	 * belong to an earlier binding.
	 */
	private static final class MessageData {
		String userId;
		ContactDivot avatar;
		Intent intent;

		public MessageData(final ContactDivot avatar, final Intent intent) {
			this.userId = new String(avatar.mBoundUser);
			this.avatar = avatar;
			this.intent = intent;
		}
	}
	
	/**
	 * Bursts are coalesced: a new intent replaces this view's pending message. The delay is 128
	 * minus (now mod 64), between 65 and 128 ms, so every message fires on a multiple of 64 ms.
	 * Example: now mod 64 = 10 gives 118 ms.
	 */
	private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			sHandler.removeMessages(mInstanceNumber);
			MessageData data = new MessageData(ContactDivot.this, intent);
			long delay = 64 << 1;
			delay -= System.currentTimeMillis() % 64;
			sHandler.sendMessageDelayed(sHandler.obtainMessage(
					mInstanceNumber, data), delay);
		}
	};
}

package com.callevex.wlm.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.callevex.wlm.ui.avatar.MovieHolder;
import com.callevex.wlm.utilities.Logging;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageView that can also play an animated GIF held in a MovieHolder. While a movie is set it
 * is drawn stretched to the view and redrawn every FRAME_DELAY ms; any other image replaces it.
 */
public class MovieView extends ImageView {

	private static final long FRAME_DELAY = 1000 / 15;

	private MovieHolder mMovie;

	public MovieView(Context context) {
		super(context);
	}

	public MovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Whether the drawable resource is a GIF to be played as a movie. None is here; subclasses
	 * name their animated resources.
	 */
	boolean isMovie(final int resId) {
		return false;
	}

	public void setImageMovie(final MovieHolder movie) {
		// Cleared first, because setImageDrawable drops any movie.
		super.setImageDrawable(null);
		mMovie = movie;
		invalidate();
	}

	/**
	 * A MovieHolder is played, a Bitmap is shown as is; anything else is ignored.
	 */
	public void setImageData(final Object data) {
		if (data instanceof MovieHolder) {
			setImageMovie((MovieHolder) data);
		} else if (data instanceof Bitmap) {
			setImageBitmap((Bitmap) data);
		}
	}

	@Override
	public void setImageResource(final int resId) {
		if (isMovie(resId)) {
			InputStream is = null;
			try {
				is = getResources().openRawResource(resId);
				final int size = is.available();
				final Movie movie = Movie.decodeStream(is);
				if (movie != null && movie.width() > 0 && movie.height() > 0) {
					setImageMovie(new MovieHolder(movie, size));
					return;
				}
			} catch (Exception e) {
				Logging.w("not a movie", resId, e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
		// An undecodable GIF falls back to its first frame as a plain drawable.
		mMovie = null;
		super.setImageResource(resId);
	}

	@Override
	public void setImageDrawable(final Drawable drawable) {
		mMovie = null;
		super.setImageDrawable(drawable);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final MovieHolder movie = mMovie;
		if (movie == null) {
			super.onDraw(canvas);
		} else {
			final int left = getPaddingLeft();
			final int top = getPaddingTop();
			final int saved = canvas.save();
			canvas.translate(left, top);
			canvas.scale((float) (getWidth() - left - getPaddingRight()) / movie.getWidth(),
					(float) (getHeight() - top - getPaddingBottom()) / movie.getHeight());
			movie.draw(canvas);
			canvas.restoreToCount(saved);
			// next frame
			postInvalidateDelayed(FRAME_DELAY);
		}
	}
}

/*
 * Holds an animated image with its source byte size and draws the frame for the time since the
 * holder was created, looping over the movie's duration.
 */
package com.callevex.wlm.ui.avatar;

import android.graphics.Canvas;
import android.graphics.Movie;

public class MovieHolder {
	private final Movie movie;
	private final int dataSize;
	private final int duration;
	private final long start = System.currentTimeMillis();
	
	public MovieHolder(Movie movie, int dataSize) {
		this.movie = movie;
		this.duration = movie.duration();
		this.dataSize = dataSize;
	}
	
	public void draw(Canvas canvas){
		movie.setTime(getRelTime());
		movie.draw(canvas, 0, 0, null);
	}
	private int getRelTime() {
		int relTime;
		if (duration < 1) {
			relTime = 0;
		} else {
			// 2500 ms elapsed with a 1000 ms movie gives frame time 500; a duration below 1 stays
			// at 0, so no modulo by zero.
			relTime = (int) ((System.currentTimeMillis() - start) % duration);
		}
		return relTime;
	}
	
	public int getWidth() {
		return movie.width();
	}
	
	public int getHeight() {
		return movie.height();
	}

	/**
	 * Returns the size passed in, not a measurement of the movie.
	 */
	public int getByteCount() {
		return dataSize;
	}
}

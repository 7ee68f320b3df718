/*
 * Supplies smiley image views for an adapter-backed widget from one of two resource sets, each a
 * typed array of drawables paired by index with a string array of codes. setFbSmiley picks the set
 * and notifies observers. getView inflates or reuses a view, binds the position's drawable and
 * starts its animation when enabled.
 */
package com.callevex.wlm.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.ui.smiley.MessageParser;

public class SmileyAdapter extends BaseAdapter {

    /**
     * Loaded once in the static block through WlmApplication.getR(), so those resources must be
     * reachable when the class first loads.
     */
    private static final TypedArray SMILEY_DATA_IMG;

    private static final String[] SMILEY_DATA_STR;

    private static final TypedArray FB_SMILEY_DATA_IMG;

    private static final String[] FB_SMILEY_DATA_STR;

    static {
        SMILEY_DATA_IMG = WlmApplication.getR().obtainTypedArray(R.array.smiley_images_hq);
        SMILEY_DATA_STR = WlmApplication.getR().getStringArray(R.array.smiley_codes);
        FB_SMILEY_DATA_IMG = WlmApplication.getR().obtainTypedArray(R.array.fb_smiley_images);
        FB_SMILEY_DATA_STR = WlmApplication.getR().getStringArray(R.array.fb_smiley_codes);
    }

    private boolean mFbSmiley;

    private final LayoutInflater mInflater;

    private final int mResource;

    private final Resources mRes;

    public SmileyAdapter(Context context, int resource) {
        mRes = context.getResources();
        mResource = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void setFbSmiley(boolean fbSmiley) {
        mFbSmiley = fbSmiley;
        this.notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        // Counts come from the image array, and getCode indexes the code array by the same
        // position, so each pair must be the same length.
        return mFbSmiley ? FB_SMILEY_DATA_IMG.length() : SMILEY_DATA_IMG.length();
    }

    /**
     * {@inheritDoc}
     */
    public Object getItem(int position) {
        // Boxes the drawable's resource id, or 0 when the entry is not a resource.
        return mFbSmiley ? FB_SMILEY_DATA_IMG.getResourceId(position, 0) : SMILEY_DATA_IMG.getResourceId(position, 0);
    }

    /**
     * Returns the real code from static string
     */
    public String getCode(int position) {
        return mFbSmiley ? FB_SMILEY_DATA_STR[position] : SMILEY_DATA_STR[position];
    }

    /**
     * {@inheritDoc}
     */
    public long getItemId(int position) {
        // Ids are positions, so they point at different smileys after the set is switched.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent,
            int resource) {
        View view;
        if (convertView == null) {
            // Inflated without attaching; the parent only supplies layout params.
            view = mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        bindView(position, view);

        return view;
    }

    private void bindView(int position, View view) {
        // The layout's root must be an ImageView.
        final ImageView smiley = (ImageView) view;
        // An entry with no resource id falls back to the platform's transparent color.
        final Drawable drawable = mRes
                .getDrawable(mFbSmiley ? FB_SMILEY_DATA_IMG.getResourceId(position,
                        android.R.color.transparent) : SMILEY_DATA_IMG.getResourceId(position,
                        android.R.color.transparent));
        smiley.setImageDrawable(drawable);
        // play the animation if allowed and necessary
        start(drawable);
    }

    /**
     * Start the animation given on the passed drawable
     */
    public static void start(Drawable drawable) {
        // Only AnimationDrawable instances can be started; other drawables are left as set.
        if (MessageParser.isAnimEnabled() && drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

}

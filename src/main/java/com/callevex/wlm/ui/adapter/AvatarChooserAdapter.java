/*
 * Supplies a fixed strip of square avatar tiles for a Gallery. The strip holds two action tiles
 * (take photo, pick from gallery), then the user's current avatar, then each stock avatar in
 * ContactDivot.AVATAR_ARRAY. getView maps each position to its image through a switch.
 * getUriForPosition uses the same position offset to turn a chosen stock tile into an
 * android.resource URI.
 */
package com.callevex.wlm.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.ui.widget.MovieView;
import com.callevex.wlm.utilities.PreferencesManager;

public class AvatarChooserAdapter extends BaseAdapter {

    public static final int TAKE_PHOTO = 0;
    public static final int PICK_GALLERY = 1;
    public static final int CURRENT = 2;

    /**
     * Number of leading special tiles; a stock tile's array index is position minus this, so
     * position 5 shows array entry 2.
     */
    private static final int FIRST_RES = 3;

    private static final int DEFAULT_SIZE = WlmApplication.getR().getDimensionPixelSize(R.dimen.avatar_xlarge);
    private static final Gallery.LayoutParams PARAMS = new Gallery.LayoutParams(DEFAULT_SIZE, DEFAULT_SIZE);
    private static final int COUNT = ContactDivot.AVATAR_ARRAY.length() + FIRST_RES;

    private final Context mContext;

    private final int mAvatarId;
    private final String mUserId;
    private final boolean mAllowMovie;

    public AvatarChooserAdapter(Context context, String userId, int avatarId) {
        mContext = context;
        this.mAvatarId = avatarId;
        this.mUserId = userId;
        // Read once here, so a later change to the animated-avatars preference does not affect
        // this adapter; it is passed to loadAvatarData for the current tile.
        this.mAllowMovie = PreferencesManager.getBoolean(R.string.preference_general_animatedavatars_k, R.bool.preference_general_animatedavatars);
    }

    @Override
    public final int getCount() {
        return COUNT;
    }

    /**
     * Item and id are both the raw position; callers compare it against TAKE_PHOTO, PICK_GALLERY
     * and CURRENT.
     */
    @Override
    public final Object getItem(int position) {
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final MovieView imageView = getImageView(convertView);
        switch (position) {
            case TAKE_PHOTO:
                imageView.setImageResource(R.drawable.avatar_capture_picture);
                break;
            case PICK_GALLERY:
                imageView.setImageResource(R.drawable.avatar_pick_picture);
                break;
            case CURRENT:
                // A positive id is used directly as an array index with no offset; zero or below
                // loads the user's own avatar data for mUserId instead.
                if (mAvatarId > 0) {
                    imageView.setImageResource(ContactDivot.AVATAR_ARRAY.getResourceId(mAvatarId, R.drawable.avatar_bluemannxl));
                } else {
                    imageView.setImageData(ContactDivot.loadAvatarData(mUserId, mAllowMovie));
                }
                break;
            default:
                imageView.setImageResource(ContactDivot.AVATAR_ARRAY.getResourceId(position - FIRST_RES, R.drawable.avatar_bluemannxl));
                break;
        }
        return imageView;
    }

    private final MovieView getImageView(View convertView) {
        final MovieView imageView;
        if (convertView != null) {
            // The cast holds because this adapter only ever creates MovieView instances for
            // recycling.
            imageView = (MovieView) convertView;
        } else {
            imageView = new MovieView(mContext);
            imageView.setLayoutParams(PARAMS);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        return imageView;
    }

    public static final Uri getUriForPosition(int position) {
        // Uses the same offset as getView so the URI matches the tile shown; entries without a
        // resource fall back to the default avatar.
        final int id = ContactDivot.AVATAR_ARRAY.getResourceId(position - FIRST_RES, R.drawable.avatar_bluemannxl);
        final String root = "android.resource://";
        final String slash = "/";
        return Uri.parse(root + WlmApplication.getInstance().getPackageName() + slash + "drawable" + slash + id);
    }
}

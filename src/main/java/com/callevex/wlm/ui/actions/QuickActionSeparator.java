/*
 * A divider entry in the quick-action list. Instead of inflating a layout, it builds a full-width
 * ImageView one dip high with the dark divider drawable as its background. Its bind and action
 * methods do nothing.
 */
package com.callevex.wlm.ui.actions;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callevex.wlm.R;
import com.callevex.wlm.ui.UIUtils;

public final class QuickActionSeparator extends AbstractAction {

    private static final int HEIGHT  = UIUtils.dipToPixels(1.0F);
    private static final int PADDING = UIUtils.dipToPixels(9.0F);

    @Override
    public View inflate(final ViewGroup parentView) {
        // This override sets neither mContext nor mView and adds no tag, so getContext stays null
        // for separators. That is why bindView is also overridden, since the base version would
        // dereference the null mView.
        final ImageView separator = new ImageView(parentView.getContext());
        separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HEIGHT));
        separator.setBackgroundResource(getDrawable());
        // Gives 9 dip of padding on each side and 1 dip on top and bottom.
        separator.setPadding(PADDING, HEIGHT, PADDING, HEIGHT);
        return separator;
    }

    @Override
    public final void bindView(final View.OnClickListener listener) {
        ;
    }

    /**
     * Zero is never inflated, because inflate is overridden.
     */
    @Override
    public final int getLayout() { return 0; }

    @Override
    public final String getTitle() { return null; }

    @Override
    public final int getDrawable() { return R.drawable.divider_horizontal_dark_opaque; }

    @Override
    public final void performAction() { ; }

}

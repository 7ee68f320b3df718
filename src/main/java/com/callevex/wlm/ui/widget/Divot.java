package com.callevex.wlm.ui.widget;

import android.widget.ImageView;

/**
 * A view that carries a speech-bubble divot on one of its sides. The position is an index into
 * sPositionChoices, which is also the list a layout's "position" attribute is matched against.
 */
public interface Divot {

	/**
	 * Index 0 means no divot. 1-3 sit on the left edge and 4-6 on the right edge, top to bottom;
	 * 7-9 on the top edge and 10-12 on the bottom edge, left to right.
	 */
	String[] sPositionChoices = { "", "left_upper", "left_middle", "left_lower", "right_upper", "right_middle",
			"right_lower", "top_left", "top_middle", "top_right", "bottom_left", "bottom_middle", "bottom_right" };

	void setPosition(int position);

	int getPosition();

	/** Distance from the near corner to the divot. */
	float getCloseOffset();

	/** Distance from the near corner to the far side of the divot. */
	float getFarOffset();

	ImageView asImageView();
}

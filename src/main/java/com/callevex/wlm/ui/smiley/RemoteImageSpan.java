package com.callevex.wlm.ui.smiley;

import android.text.style.DynamicDrawableSpan;

/**
 * A picture span whose drawable is fetched from a URL. AnimatedSpannableStringBuilder keeps the
 * views that show one, so they are redrawn (forceInvalidate) once the picture arrives. The
 * parser makes none: messages carry no remote pictures here.
 */
abstract class RemoteImageSpan extends DynamicDrawableSpan {
}

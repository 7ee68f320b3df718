package com.callevex.wlm.ui.fragment;

/**
 * Base of the fragments that the main activity adds only for a while, such as the splash screen.
 * Once its work is done such a fragment takes itself out with finish(), which removes it from the
 * main activity at once; everything else is AbstractFragment's.
 */
public abstract class AbstractTemporaryFragment extends AbstractFragment {
}

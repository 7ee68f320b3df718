/*
 * Holds a link's URL together with its start and end offsets in the text.
 */
package com.callevex.wlm.ui.smiley;

class LinkSpec {
	String url;
	int start;
	int end;
}

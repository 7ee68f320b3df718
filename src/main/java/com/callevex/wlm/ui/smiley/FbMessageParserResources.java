/*
 * Adds a second smiley set on top of the base resources. Each entry of the code array holds one or
 * more space-separated codes, and each code is added to the inherited trie and mapped to the image
 * at the same index. This runs after the base constructor, so a code that appears in both sets
 * maps to the image given here.
 */
package com.callevex.wlm.ui.smiley;

import android.content.res.TypedArray;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;

import java.util.StringTokenizer;

public class FbMessageParserResources extends MessageParserResources {

	public FbMessageParserResources() {
		final String[] smileyCodes = WlmApplication.getR().getStringArray(R.array.fb_smiley_codes);
		final TypedArray smileyImages = WlmApplication.getR().obtainTypedArray(R.array.fb_smiley_images);
		for (int i = 0; i < smileyCodes.length; i++) {
			final String smileyMatches = smileyCodes[i];
			final int resourceId = smileyImages.getResourceId(i, 0);
			StringTokenizer tokens = new StringTokenizer(smileyMatches, " ");
			while (tokens.hasMoreTokens()) {
				final String match = tokens.nextToken();
				AbstractMessageParser.TrieNode.addToTrie(smileys, match, "");
				mSmileyToRes.put(match, resourceId);
			}
		}
	}

}

/*
 * Builds the lookup data the parser reads: the http and https schemes, a domain-suffix trie
 * holding ".com", and a smiley trie with a code-to-drawable map. Entry i of smiley_codes lists
 * space-separated codes that all map to image i. Example: if index 0 held ":) :-)", both codes
 * would be added to the trie with image 0's resource id.
 */
package com.callevex.wlm.ui.smiley;

import android.content.res.TypedArray;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

class MessageParserResources {

	/**
	 * If a code appears twice, the later entry's resource id replaces the earlier one.
	 */
	protected final HashMap<String, Integer> mSmileyToRes = new HashMap<String, Integer>();
	private final Set<String> schemes;
	private final AbstractMessageParser.TrieNode domains;
	protected final AbstractMessageParser.TrieNode smileys;

	public MessageParserResources() {
		schemes = new HashSet<String>();
		domains = new AbstractMessageParser.TrieNode();
		smileys = new AbstractMessageParser.TrieNode();
		schemes.add("http");
		schemes.add("https");
		AbstractMessageParser.TrieNode.addToTrie(domains, ".com", "com");

		final String[] smileyCodes = WlmApplication.getR().getStringArray(R.array.smiley_codes);
		final TypedArray smileyImages = WlmApplication.getR().obtainTypedArray(R.array.smiley_images);
		for (int i = 0; i < smileyCodes.length; i++) {
			final String smileyMatches = smileyCodes[i];
			// This is 0 when index i of the image array has no resource.
			final int resourceId = smileyImages.getResourceId(i, 0);
			StringTokenizer tokens = new StringTokenizer(smileyMatches, " ");
			while (tokens.hasMoreTokens()) {
				final String match = tokens.nextToken();
				AbstractMessageParser.TrieNode.addToTrie(smileys, match, "");
				mSmileyToRes.put(match, resourceId);
			}
		}
	}

	/**
	 * Returns -1 for any code that has no mapping.
	 */
	public int getSmileyRes(String smiley) {
		final Integer i = mSmileyToRes.get(smiley);
		return (i == null) ? -1 : i.intValue();
	}

	public Set<String> getSchemes() {
		return schemes;
	}

	public AbstractMessageParser.TrieNode getDomainSuffixes() {
		return domains;
	}

	public AbstractMessageParser.TrieNode getSmileys() {
		return smileys;
	}

	/**
	 * Always null, since no acronym trie is built.
	 */
	public AbstractMessageParser.TrieNode getAcronyms() {
		return null;
	}

}

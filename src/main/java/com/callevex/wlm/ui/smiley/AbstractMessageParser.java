package com.callevex.wlm.ui.smiley;

import android.content.Context;
import android.text.Spanned;
import android.text.style.URLSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Splits a message into tokens: plain text, smileys (codes of the smiley table) and links (a
 * known scheme such as "http://", or a host ending in a known domain suffix such as ".com").
 * The tables come from MessageParserResources, or FbMessageParserResources for Facebook chats.
 * A message gives one part holding its tokens in order.
 */
public abstract class AbstractMessageParser {

	/** Characters that end a sentence rather than a link, e.g. the dot of "see x.com." */
	private static final String LINK_TRAILERS = ".,;:!?'\")";

	/** Built on first use, then shared by every parse. */
	private static MessageParserResources sResources;
	private static MessageParserResources sFbResources;

	private final String mText;
	private final boolean mParseSmilies;
	private final boolean mParseUrls;
	private final ArrayList<Part> mParts = new ArrayList<Part>();

	private MessageParserResources mResources;
	private Part mPart;
	private final StringBuilder mPendingText = new StringBuilder();

	/**
	 * Only smileys and links are parsed: the tables have no acronyms, and formatting, music and
	 * "/me" text have no token here, so those flags change nothing.
	 */
	protected AbstractMessageParser(String text, boolean parseSmilies, boolean parseAcronyms, boolean parseFormatting,
			boolean parseUrls, boolean parseMusic, boolean parseMeText) {
		mText = text;
		mParseSmilies = parseSmilies;
		mParseUrls = parseUrls;
	}

	/**
	 * Parses the text with the Facebook smiley table when isFB, else the default one.
	 */
	public void parse(boolean isFB) {
		synchronized (AbstractMessageParser.class) {
			if (isFB) {
				if (sFbResources == null) sFbResources = new FbMessageParserResources();
				mResources = sFbResources;
			} else {
				if (sResources == null) sResources = new MessageParserResources();
				mResources = sResources;
			}
		}
		mParts.clear();
		mPart = new Part();
		final int length = mText.length();
		int i = 0;
		while (i < length) {
			int matched = 0;
			if (mParseUrls && isWordStart(i)) {
				matched = parseLink(i);
			}
			if (matched == 0 && mParseSmilies) {
				matched = parseSmiley(i);
			}
			if (matched == 0) {
				mPendingText.append(mText.charAt(i));
				matched = 1;
			}
			i += matched;
		}
		flushText();
		if (!mPart.mTokens.isEmpty()) {
			mParts.add(mPart);
		}
	}

	public int getPartCount() {
		return mParts.size();
	}

	public List<Part> getParts() {
		return mParts;
	}

	private boolean isWordStart(int i) {
		if (i == 0) return true;
		final char c = mText.charAt(i - 1);
		return !Character.isLetterOrDigit(c) && c != '.' && c != '-' && c != '@';
	}

	// Adds a link token for the link starting at start; returns its length, 0 for none.
	private int parseLink(int start) {
		int end = start;
		while (end < mText.length() && !Character.isWhitespace(mText.charAt(end))) end++;
		while (end > start && LINK_TRAILERS.indexOf(mText.charAt(end - 1)) >= 0) end--;
		final String word = mText.substring(start, end);

		String url = null;
		final int schemeEnd = word.indexOf("://");
		if (schemeEnd > 0) {
			if (word.length() > schemeEnd + 3 && mResources.getSchemes().contains(word.substring(0, schemeEnd).toLowerCase())) {
				url = word;
			}
		} else {
			int hostEnd = 0;
			while (hostEnd < word.length() && "/?#:".indexOf(word.charAt(hostEnd)) < 0) hostEnd++;
			if (isValidHost(word.substring(0, hostEnd).toLowerCase())) {
				url = "http://" + word;
			}
		}
		if (url == null) {
			return 0;
		}
		flushText();
		mPart.mTokens.add(new Link(word, url));
		return word.length();
	}

	// A host of letters, digits, '-' and '.' whose end is one of the domain suffixes.
	private boolean isValidHost(String host) {
		for (int i = 0; i < host.length(); i++) {
			final char c = host.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '-' && c != '.') return false;
		}
		final TrieNode suffixes = mResources.getDomainSuffixes();
		for (int dot = host.indexOf('.', 1); dot > 0; dot = host.indexOf('.', dot + 1)) {
			if (TrieNode.matchLength(suffixes, host, dot) == host.length() - dot) return true;
		}
		return false;
	}

	// Adds a smiley token for the longest smiley code at start; returns its length, 0 for none.
	private int parseSmiley(int start) {
		final int length = TrieNode.matchLength(mResources.getSmileys(), mText, start);
		if (length > 0) {
			final String code = mText.substring(start, start + length);
			flushText();
			mPart.mTokens.add(new Smiley(code, mResources.getSmileyRes(code)));
		}
		return length;
	}

	private void flushText() {
		if (mPendingText.length() > 0) {
			mPart.mTokens.add(new Text(mPendingText.toString()));
			mPendingText.setLength(0);
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * A part of a message: its tokens in order.
	 */
	public static final class Part {
		private final ArrayList<Token> mTokens = new ArrayList<Token>();

		public List<Token> getTokens() {
			return mTokens;
		}
	}

	/**
	 * A piece of the message that appends itself, with its span if any, to a builder.
	 */
	public abstract static class Token {
		protected final String mText;

		Token(String text) {
			mText = text;
		}

		public String getText() {
			return mText;
		}

		public abstract void append(AnimatedSpannableStringBuilder builder, Context context);
	}

	static final class Text extends Token {
		Text(String text) {
			super(text);
		}

		@Override
		public void append(AnimatedSpannableStringBuilder builder, Context context) {
			builder.append(mText);
		}
	}

	/**
	 * The smiley's code shown as its picture; a code without a picture stays text.
	 */
	static final class Smiley extends Token {
		private final int mResId;

		Smiley(String code, int resId) {
			super(code);
			mResId = resId;
		}

		@Override
		public void append(AnimatedSpannableStringBuilder builder, Context context) {
			final int start = builder.length();
			builder.append(mText);
			if (mResId > 0) {
				builder.setSpan(new AnimatedSpan(context, builder, mResId), start, builder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * The link's text, opening its URL when clicked.
	 */
	static final class Link extends Token {
		private final String mUrl;

		Link(String text, String url) {
			super(text);
			mUrl = url;
		}

		@Override
		public void append(AnimatedSpannableStringBuilder builder, Context context) {
			final int start = builder.length();
			builder.append(mText);
			builder.setSpan(new URLSpan(mUrl), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * A character trie of keys (smiley codes, domain suffixes); each key keeps a value.
	 */
	public static final class TrieNode {
		private final HashMap<Character, TrieNode> mChildren = new HashMap<Character, TrieNode>();
		/** Null unless a key ends at this node. */
		private String mValue = null;

		public TrieNode() {
		}

		public static void addToTrie(TrieNode root, String key, String value) {
			TrieNode node = root;
			for (int i = 0; i < key.length(); i++) {
				final Character c = Character.valueOf(key.charAt(i));
				TrieNode child = node.mChildren.get(c);
				if (child == null) {
					child = new TrieNode();
					node.mChildren.put(c, child);
				}
				node = child;
			}
			node.mValue = value;
		}

		/**
		 * Length of the longest key found in text at start, 0 for none. With keys ":" and ":)",
		 * ":))" at 0 gives 2.
		 */
		static int matchLength(TrieNode root, String text, int start) {
			int longest = 0;
			TrieNode node = root;
			for (int i = start; i < text.length() && node != null; i++) {
				node = node.mChildren.get(Character.valueOf(text.charAt(i)));
				if (node != null && node.mValue != null) {
					longest = i - start + 1;
				}
			}
			return longest;
		}
	}
}

/*
 * Strips chat formatting from message text before it is parsed. Regular expressions first remove
 * bracket tags and keep the text inside them. Then, if the text contains a middle dot, it is
 * copied character by character, dropping each dot command together with its arguments.
 */
package com.callevex.wlm.ui.smiley;

import java.util.regex.Pattern;

class MsnPlusFilter {

	final static private char CharCommandMSNP = '\u00B7'; // 183, middle dot
	final static private char CharColorMSNP = '$'; // 36
	final static private char CharColorCode = '#';

	/**
	 * The backreference pairs a tag with its own closing tag, and the reluctant group runs to the
	 * next one, so separate segments are stripped each. Example: "[b]hi[/b]" becomes "hi".
	 */
	final static private Pattern PATTERN_TAGS = Pattern.compile("\\[([b|u|i|s])\\](.*?)\\[/\\1\\]", Pattern.CASE_INSENSITIVE);
	/**
	 * The opening and closing colors need not match. Example: "[c=#ff0000]x[/c=#00ff00]" becomes
	 * "x".
	 */
	final static private Pattern PATTERN_C = Pattern.compile("\\[c=#[0-9a-f]{6}\\](.*?)\\[/c=#[0-9a-f]{6}\\]", Pattern.CASE_INSENSITIVE);

	static String IMFilterCommandMSNPlus(String source) {
		String out = null;
		out = PATTERN_TAGS.matcher(source).replaceAll("$2");
		out = PATTERN_C.matcher(out).replaceAll("$1");
		// Text with no middle dot is returned as the regexes left it.
		if (out.indexOf(CharCommandMSNP) >= 0) {
			StringBuffer buffer = new StringBuffer();
			// A one-character string, which would be just the dot, is returned unchanged.
			if ((out != null) && (out.length() > 1)) {
				int i = 0;
				int j = 0;
				char[] chars = out.toCharArray();
				buffer = new StringBuffer();
				while (i < chars.length) {
					if (chars[i] == CharCommandMSNP) {
						if (((i + 1) < chars.length) && (chars[i + 1] == CharColorMSNP)) {
							// MSN+Plus filter - color
							j = 2;
							// After "·$" comes an optional color form: one or two digits, then
							// optionally a comma and one or two more digits. Example: in
							// "·$4,12hi", j climbs from 2 to 6, so "·$4,12" is skipped and "hi" is
							// kept.
							if (((i + j) < chars.length) && (chars[i + j] != CharColorCode)) {
								if (chars[i + j] >= '0' && chars[i + j] <= '9') {
									j++;
									if (((i + j) < chars.length) && chars[i + j] == ',') {
										j++;
										if (((i + j) < chars.length) && chars[i + j] >= '0' && chars[i + j] <= '9') {
											j++;
											if (((i + j) < chars.length) && chars[i + j] >= '0' && chars[i + j] <= '9') {
												j++;
											}
										}
									} else if (((i + j) < chars.length) && chars[i + j] >= '0' && chars[i + j] <= '9') {
										j++;
										if (((i + j) < chars.length) && chars[i + j] == ',') {
											j++;
											if (((i + j) < chars.length) && chars[i + j] >= '0' && chars[i + j] <= '9') {
												j++;
												if (((i + j) < chars.length) && chars[i + j] >= '0' && chars[i + j] <= '9') {
													j++;
												}
											}
										}
									}
								}
								i += j;
							} else {
								// When '#' follows, or the text ends there, nine characters are
								// skipped: the dot, '$', '#' and six more.
								i += 9;
							}
						} else {
							// Any other dot command drops the dot and the one character after it.
							// Example: "·bx" keeps only "x".
							i += 2;
						}
					} else {
						buffer.append(chars[i]);
						i++;
					}
				}

				out = buffer.toString();
			} else {
				buffer.append(out);
			}
		}
		return out;
	}

}

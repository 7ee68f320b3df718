/*
 * Reads the R.java that aapt wrote for the packed resources and checks, by reflection, that every
 * int constant and int[] array in each of its nested classes has the same value in the app's R
 * class of the same nested name. The nested classes are found by regex, each body runs to the next
 * closing brace at four spaces, and a count of checked constants catches a file the patterns
 * failed to parse.
 */
package com.callevex.wlm.res;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callevex.wlm.R;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * R.java stays the app's only R class: every id that aapt gave the packed resources (target/aapt-r/R.java,
 * written by the build) equals the hand-kept R constant of that name, styleable arrays included.
 */
public class RMatchesAaptTest {

	/**
	 * The body of each class ends at the first "\n    }" after its brace, so this relies on aapt's
	 * indentation.
	 */
	private static final Pattern CLASS = Pattern.compile("public static final class (\\w+) \\{");
	private static final Pattern INT = Pattern.compile("public static final int (\\w+)=(0x[0-9a-f]+|\\d+);");
	private static final Pattern ARRAY = Pattern.compile("public static final int\\[\\] (\\w+) = \\{([^}]*)\\};");

	@Test
	public void everyPackedResourceHasItsRJavaId() throws Exception {
		final String aapt = new String(Files.readAllBytes(Paths.get("target/aapt-r/R.java")), StandardCharsets.UTF_8);
		int checked = 0;
		final Matcher type = CLASS.matcher(aapt);
		while (type.find()) {
			final int end = aapt.indexOf("\n    }", type.end());
			final String body = aapt.substring(type.end(), end);
			// Class.forName or getField throws if R lacks that class or constant, and that also
			// fails the test.
			final Class<?> r = Class.forName(R.class.getName() + "$" + type.group(1));
			for (Matcher m = INT.matcher(body); m.find(); checked++) {
				// Long.decode then a cast to int, because Integer.decode rejects ids with the top
				// bit set: "0xffffffff" becomes 4294967295L, then -1.
				assertEquals(type.group(1) + "." + m.group(1), (int) Long.decode(m.group(2)).longValue(),
						r.getField(m.group(1)).getInt(null));
			}
			for (Matcher m = ARRAY.matcher(body); m.find(); checked++) {
				final String[] items = m.group(2).trim().split("\\s*,\\s*");
				final int[] ids = new int[items.length];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = (int) Long.decode(items[i]).longValue();
				}
				assertArrayEquals(type.group(1) + "." + m.group(1), ids, (int[]) r.getField(m.group(1)).get(null));
			}
		}
		// Ints and arrays both count; 100 or fewer means the patterns no longer match the file.
		assertTrue("aapt wrote no R constants", checked > 100);
	}

}

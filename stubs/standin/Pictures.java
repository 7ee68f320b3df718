/*
 * Stand-in data: the profile picture of a stand-in account, a small PNG of one solid colour made from
 * the account's id, so that the stand-in servers agree on its bytes and hash. Not part of the app.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public final class Pictures {

	private Pictures() {
	}

	/** PNG bytes of the account's picture, 96x96, in a colour taken from its id or uid. */
	public static byte[] png(JSONObject account) {
		final String id = account.optString("id", account.optString("uid"));
		final BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		final int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int y = 0; y < 96; y++) {
			for (int x = 0; x < 96; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** SHA-1 of the picture in hex, as XMPP presences carry it (vcard-temp:x:update). */
	public static String sha1(byte[] bytes) {
		try {
			final StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

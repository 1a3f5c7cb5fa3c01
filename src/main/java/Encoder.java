/**
 * Base64 (RFC 2045) for the billing request: standard alphabet, "=" padding, no line breaks.
 * Written without java.util.Base64, which CLDC 1.1 does not have.
 */
public class Encoder {
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	public static String toBase64(byte[] data) {
		StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
		int i = 0;
		for (; i + 2 < data.length; i += 3) {
			int n = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
			out.append(ALPHABET[(n >> 18) & 0x3F]);
			out.append(ALPHABET[(n >> 12) & 0x3F]);
			out.append(ALPHABET[(n >> 6) & 0x3F]);
			out.append(ALPHABET[n & 0x3F]);
		}
		int rest = data.length - i;
		if (rest > 0) {
			int n = (data[i] & 0xFF) << 16;
			if (rest == 2) {
				n |= (data[i + 1] & 0xFF) << 8;
			}
			out.append(ALPHABET[(n >> 18) & 0x3F]);
			out.append(ALPHABET[(n >> 12) & 0x3F]);
			out.append(rest == 2 ? ALPHABET[(n >> 6) & 0x3F] : '=');
			out.append('=');
		}
		return out.toString();
	}
}

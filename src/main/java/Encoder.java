/**
 * Base64 (RFC 2045) for the billing request: standard alphabet, "=" padding, no line breaks.
 */
public class Encoder {
	public static String toBase64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}

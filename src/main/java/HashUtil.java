/*
 * Hashes a text with MD5 and writes each of the 16 digest bytes as two lowercase hex digits.
 */
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a text's UTF-8 bytes, written as 32 lowercase hex digits.
 */
public final class HashUtil {
   public static String hash(String text) {
      MessageDigest md5;
      try {
         md5 = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException("MD5 not available: " + e.getMessage());
      }

      byte[] digest = md5.digest(QqRecordTools.toUtf8(text));
      StringBuffer hex = new StringBuffer(32);
      for(int index = 0; index < digest.length; ++index) {
         // Masking turns a signed byte into 0..255 and the zero pad keeps two digits: byte -10
         // gives "f6", byte 10 gives "0a".
         int value = digest[index] & 0xFF;
         if (value < 16) {
            hex.append('0');
         }

         hex.append(Integer.toHexString(value));
      }

      return hex.toString();
   }
}

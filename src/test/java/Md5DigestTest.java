/*
 * Checks Md5Digest against fixed hex digests and against the platform's MessageDigest MD5 for
 * every text length from 0 to 200, calling hexDigest twice on each digest.
 */
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import org.junit.Test;

/** Md5Digest, on which the key derivation of the online requests rests. */
public class Md5DigestTest {
  @Test
  public void knownDigests() {
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", new Md5Digest("").hexDigest());
    assertEquals("900150983cd24fb0d6963f7d28e17f72", new Md5Digest("abc").hexDigest());
    assertEquals("c3fcd3d76192e4007dfb496cca67e13b", new Md5Digest("abcdefghijklmnopqrstuvwxyz").hexDigest());
    assertEquals("57edf4a22be3c955ac49da2e2107b67a",
        new Md5Digest("12345678901234567890123456789012345678901234567890123456789012345678901234567890").hexDigest());
  }

  @Test
  public void everyLengthAroundTheBlockEdgesMatchesTheStandardDigest() throws Exception {
    StringBuilder text = new StringBuilder();
    // Lengths 0 to 200 pass the 64-byte block edges several times, including 55 and 56 bytes,
    // where MD5 padding stops or starts needing an extra block.
    for (int length = 0; length <= 200; length++) {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      StringBuilder hex = new StringBuilder();
      for (byte b : md5.digest(text.toString().getBytes())) {
        hex.append(String.format("%02x", b));
      }
      Md5Digest digest = new Md5Digest(text);
      assertEquals("length " + length, hex.toString(), digest.hexDigest());
      // A repeated call must give the same hex, so hexDigest cannot depend on how often it was
      // called.
      assertEquals("a second call gives the same", hex.toString(), digest.hexDigest());
      // The character is appended after the checks, so the first pass hashes the empty text;
      // letters cycle a to z.
      text.append((char) ('a' + length % 26));
    }
  }
}

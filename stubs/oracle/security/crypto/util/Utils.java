// Stand-in for the toolkit's Utils; hands on to the JDK's streams, Arrays and HexFormat.
package oracle.security.crypto.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HexFormat;

public class Utils
{
  /** The encoding of the given object; an encoding failure is thrown as UncheckedIOException. */
  public static byte[] toBytes (Streamable s) {
    ByteArrayOutputStream os = new ByteArrayOutputStream ();
    try {
      s.output (os);
    } catch (IOException e) {
      throw new UncheckedIOException (e);
    }
    return os.toByteArray ();
  }

  public static InputStream toStream (byte[] data) {
    return new UnsyncByteArrayInputStream (data);
  }

  public static InputStream toStream (Streamable s) {
    return toStream (toBytes (s));
  }

  public static boolean areEqual (byte[] a, byte[] b) {
    return Arrays.equals (a, b);
  }

  public static String toHexString (byte[] data) {
    return HexFormat.of ().formatHex (data);
  }
}

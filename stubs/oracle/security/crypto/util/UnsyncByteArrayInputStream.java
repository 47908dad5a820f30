// Stand-in for the toolkit's UnsyncByteArrayInputStream; hands on to the JDK's ByteArrayInputStream.
package oracle.security.crypto.util;

import java.io.ByteArrayInputStream;

public class UnsyncByteArrayInputStream
  extends ByteArrayInputStream
{
  public UnsyncByteArrayInputStream (byte[] buf) {
    super (buf);
  }
}

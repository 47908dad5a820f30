// Stand-in for the toolkit's ASN1SequenceInputStream: reads a SEQUENCE header, then streams its contents.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;

public class ASN1SequenceInputStream
  extends InputStream
{
  private final InputStream in;
  /** content bytes not yet read */
  private int left;
  /** the next element's tag byte when already read from in, else -1 */
  private int tag = -1;

  public ASN1SequenceInputStream (InputStream is) throws IOException {
    in = is;
    if (is.read () != 0x30) {
      throw new IOException ("SEQUENCE expected");
    }
    int len = is.read ();
    if (len >= 0x80) {
      int n = len & 0x7f;
      for (len = 0; n > 0; n--) {
        len = (len << 8) | is.read ();
      }
    }
    left = len;
  }

  public int read () throws IOException {
    if (left <= 0) {
      return -1;
    }
    left--;
    int b = (tag >= 0) ? tag : in.read ();
    tag = -1;
    return b;
  }

  public int available () {
    return left;
  }

  /** The tag number (low five bits) of the next element, not consumed. */
  public int getCurrentTag () throws IOException {
    if (tag < 0) {
      tag = in.read ();
    }
    return tag & 0x1f;
  }

  /** Makes the next element read as universal tag n, constructed bit kept. */
  public void setCurrentTag (int n) throws IOException {
    getCurrentTag ();
    tag = (tag & 0x20) | n;
  }
}

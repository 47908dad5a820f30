// Stand-in for the toolkit's PKIStatusInfo (RFC 3161); hands on to BouncyCastle's cmp PKIStatusInfo.
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.util.Utils;

/**
 * Holds a status and an optional failInfo BIT STRING. The constructor sets one flag per Failure at
 * the position BouncyCastle's integer form expects. getFailures reads the bits back, most
 * significant bit of each byte first. For example, BAD_REQUEST (bit 2) sets flag 1 << 5, byte
 * 0x20, which reads back as Failure 2. toString shows the status number and any failure numbers.
 */
public class PKIStatusInfo
  implements ASN1Object
{
  private org.bouncycastle.asn1.cmp.PKIStatusInfo info;

  public PKIStatusInfo (InputStream is) throws IOException {
    input (is);
  }

  /** @param failures the failInfo bits, null for no failInfo */
  public PKIStatusInfo (Status status, Failure[] failures) {
    PKIFailureInfo failInfo = null;
    if (failures != null) {
      // BouncyCastle's flags hold bit n of the BIT STRING at bit 7 - n % 8 of byte n / 8.
      int flags = 0;
      for (Failure f : failures) {
        flags |= 1 << (f.value / 8 * 8 + 7 - f.value % 8);
      }
      failInfo = new PKIFailureInfo (flags);
    }
    info = new org.bouncycastle.asn1.cmp.PKIStatusInfo (
      PKIStatus.getInstance (new ASN1Integer (status.value)), null, failInfo);
  }

  public void input (InputStream is) throws IOException {
    info = org.bouncycastle.asn1.cmp.PKIStatusInfo.getInstance (Utils.toBytes (new ASN1Sequence (is)));
  }

  public void output (OutputStream os) throws IOException {
    os.write (info.getEncoded ());
  }

  public Status getStatus () {
    return new Status (info.getStatus ().intValue ());
  }

  /** One Failure for each failInfo bit set; null when failInfo is absent. */
  public Failure[] getFailures () {
    ASN1BitString bits = info.getFailInfo ();
    if (bits == null) {
      return null;
    }
    byte[] b = bits.getBytes ();
    Failure[] set = new Failure[b.length * 8];
    int n = 0;
    for (int i = 0; i < set.length; i++) {
      if ((b[i / 8] & (0x80 >> (i % 8))) != 0) {
        set[n++] = new Failure (i);
      }
    }
    return Arrays.copyOf (set, n);
  }

  public String toString () {
    Failure[] f = getFailures ();
    StringBuilder s = new StringBuilder ("{ status = ").append (getStatus ().value);
    if (f != null) {
      s.append (", failInfo =");
      for (Failure x : f) {
        s.append (' ').append (x.value);
      }
    }
    return s.append (" }").toString ();
  }

  /** A PKIStatus value. */
  public static class Status
  {
    public static final Status GRANTED = new Status (0);
    public static final Status GRANTED_WITH_MODS = new Status (1);
    public static final Status REJECTION = new Status (2);
    public static final Status WAITING = new Status (3);
    public static final Status REVOCATION_WARNING = new Status (4);
    public static final Status REVOCATION_NOTIFICATION = new Status (5);

    private final int value;

    private Status (int value) {
      this.value = value;
    }

    public int getValue () {
      return value;
    }
  }

  /** A PKIFailureInfo bit number. */
  public static class Failure
  {
    public static final Failure BAD_ALG = new Failure (0);
    public static final Failure BAD_REQUEST = new Failure (2);
    public static final Failure BAD_DATA_FORMAT = new Failure (5);
    public static final Failure TIME_NOT_AVAILABLE = new Failure (14);
    public static final Failure UNACCEPTED_POLICY = new Failure (15);
    public static final Failure UNACCEPTED_EXTENSION = new Failure (16);
    public static final Failure ADD_INFO_NOT_AVAILABLE = new Failure (17);
    public static final Failure SYSTEM_FAILURE = new Failure (25);

    private final int value;

    private Failure (int value) {
      this.value = value;
    }

    public int getValue () {
      return value;
    }
  }
}

// Stand-in for the toolkit's ASN1Boolean; hands on to BouncyCastle's ASN1Boolean.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;

public class ASN1Boolean
  extends ASN1Value
{
  public ASN1Boolean (boolean v) {
    super (org.bouncycastle.asn1.ASN1Boolean.getInstance (v));
  }

  public ASN1Boolean (InputStream is) throws IOException {
    super (ASN1Utils.read (is, org.bouncycastle.asn1.ASN1Boolean.class));
  }

  public boolean getValue () {
    return ((org.bouncycastle.asn1.ASN1Boolean)value).isTrue ();
  }
}

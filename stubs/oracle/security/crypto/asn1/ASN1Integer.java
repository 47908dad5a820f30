// Stand-in for the toolkit's ASN1Integer; hands on to BouncyCastle's ASN1Integer.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class ASN1Integer
  extends ASN1Value
{
  public ASN1Integer (long v) {
    super (new org.bouncycastle.asn1.ASN1Integer (v));
  }

  public ASN1Integer (BigInteger v) {
    super (new org.bouncycastle.asn1.ASN1Integer (v));
  }

  public ASN1Integer (InputStream is) throws IOException {
    super (ASN1Utils.read (is, org.bouncycastle.asn1.ASN1Integer.class));
  }

  public int intValue () {
    return getValue ().intValue ();
  }

  public BigInteger getValue () {
    return ((org.bouncycastle.asn1.ASN1Integer)value).getValue ();
  }
}

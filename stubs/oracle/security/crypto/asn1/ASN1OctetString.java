// Stand-in for the toolkit's ASN1OctetString; hands on to BouncyCastle's DEROctetString.
package oracle.security.crypto.asn1;

import org.bouncycastle.asn1.DEROctetString;

public class ASN1OctetString
  extends ASN1Value
{
  public ASN1OctetString (byte[] data) {
    super (new DEROctetString (data));
  }

  public byte[] getValue () {
    return ((org.bouncycastle.asn1.ASN1OctetString)value).getOctets ();
  }
}

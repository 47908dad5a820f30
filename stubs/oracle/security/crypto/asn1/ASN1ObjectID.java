// Stand-in for the toolkit's ASN1ObjectID; hands on to BouncyCastle's ASN1ObjectIdentifier.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ASN1ObjectID
  extends ASN1Value
{
  /** @param oid the identifier in dotted form, such as "1.3.6.1.5.5.7.3.8" */
  public ASN1ObjectID (String oid) {
    super (new ASN1ObjectIdentifier (oid));
  }

  public ASN1ObjectID (InputStream is) throws IOException {
    super (ASN1Utils.read (is, ASN1ObjectIdentifier.class));
  }

  public boolean equals (Object obj) {
    return (obj instanceof ASN1ObjectID) && value.equals (((ASN1ObjectID)obj).value);
  }

  public int hashCode () {
    return value.hashCode ();
  }

  /** The dotted form. */
  public String toString () {
    return ((ASN1ObjectIdentifier)value).getId ();
  }
}

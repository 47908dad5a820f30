// Stand-in for the toolkit's PKIX object identifiers, as used.
package oracle.security.crypto.cert;

import oracle.security.crypto.asn1.ASN1ObjectID;

public class PKIX
{
  public static final ASN1ObjectID id_kp_timeStamping = new ASN1ObjectID ("1.3.6.1.5.5.7.3.8");
}

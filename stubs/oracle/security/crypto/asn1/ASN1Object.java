// Stand-in for the toolkit's ASN1Object: a value with a DER encoding (the classes hand on to BouncyCastle).
package oracle.security.crypto.asn1;

import oracle.security.crypto.util.Streamable;
import oracle.security.crypto.util.Utils;

public interface ASN1Object
  extends Streamable
{
  default int length () {
    return Utils.toBytes (this).length;
  }
}

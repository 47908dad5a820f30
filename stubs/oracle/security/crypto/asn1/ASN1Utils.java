// Stand-in for the toolkit's ASN1Utils; hands on to BouncyCastle's ASN1InputStream and DERTaggedObject.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERTaggedObject;

import oracle.security.crypto.util.Utils;

public class ASN1Utils
{
  /** The object encoded with its tag replaced by context-specific [n], constructed bit kept. */
  public static ASN1Object addImplicitTag (ASN1Object obj, int n)
    throws IOException
  {
    return new ASN1Value (new DERTaggedObject (false, n,
      ASN1Primitive.fromByteArray (Utils.toBytes (obj))));
  }

  /** Reads exactly one element, which must be of the given type. */
  static <T> T read (InputStream is, Class<T> type)
    throws IOException
  {
    Object p = new ASN1InputStream (is).readObject ();
    if (!type.isInstance (p)) {
      throw new IOException (type.getSimpleName () + " expected, got "
                             + (p == null ? "end of data" : p.getClass ().getSimpleName ()));
    }
    return type.cast (p);
  }
}

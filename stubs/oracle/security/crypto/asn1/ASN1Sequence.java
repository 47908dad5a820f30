// Stand-in for the toolkit's ASN1Sequence; hands on to BouncyCastle's ASN1Sequence and DLSequence.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLSequence;

import oracle.security.crypto.util.Utils;

public class ASN1Sequence
  implements ASN1Object
{
  private final Vector<ASN1Object> elements = new Vector<> ();

  public ASN1Sequence () {
  }

  /** Reads exactly one SEQUENCE and nothing after it. */
  public ASN1Sequence (InputStream is) throws IOException {
    input (is);
  }

  public void addElement (ASN1Object obj) {
    elements.addElement (obj);
  }

  public int size () {
    return elements.size ();
  }

  public ASN1Object elementAt (int i) {
    return elements.elementAt (i);
  }

  public void input (InputStream is) throws IOException {
    elements.clear ();
    for (ASN1Encodable e : ASN1Utils.read (is, org.bouncycastle.asn1.ASN1Sequence.class)) {
      elements.addElement (typed (e.toASN1Primitive ()));
    }
  }

  public void output (OutputStream os) throws IOException {
    ASN1EncodableVector v = new ASN1EncodableVector ();
    for (ASN1Object obj : elements) {
      v.add (ASN1Primitive.fromByteArray (Utils.toBytes (obj)));
    }
    // DL keeps each element's encoding as it is.
    os.write (new DLSequence (v).getEncoded ());
  }

  private static ASN1Object typed (ASN1Primitive p) throws IOException {
    InputStream is = Utils.toStream (p.getEncoded ());
    if (p instanceof org.bouncycastle.asn1.ASN1Sequence) {
      return new ASN1Sequence (is);
    } else if (p instanceof org.bouncycastle.asn1.ASN1Integer) {
      return new ASN1Integer (is);
    } else if (p instanceof org.bouncycastle.asn1.ASN1Boolean) {
      return new ASN1Boolean (is);
    } else if (p instanceof ASN1ObjectIdentifier) {
      return new ASN1ObjectID (is);
    } else if (p instanceof org.bouncycastle.asn1.ASN1OctetString) {
      return new ASN1OctetString (((org.bouncycastle.asn1.ASN1OctetString)p).getOctets ());
    }
    return new ASN1Value (p);
  }
}

// Stand-in for the toolkit's AttributeSet (a SET OF Attribute); hands on to BouncyCastle's ASN1Set.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;

public class AttributeSet
  implements ASN1Object
{
  private final Vector<Attribute> attributes = new Vector<> ();

  public AttributeSet () {
  }

  public void addAttribute (Attribute attr) {
    attributes.addElement (attr);
  }

  /** The attribute of that type, null when absent. */
  public Attribute getAttribute (ASN1ObjectID type) {
    for (Attribute a : attributes) {
      if (a.type.equals (type)) {
        return a;
      }
    }
    return null;
  }

  public void input (InputStream is) throws IOException {
    attributes.clear ();
    for (ASN1Encodable e : ASN1Set.getInstance (new ASN1InputStream (is).readObject ())) {
      attributes.addElement (new Attribute (org.bouncycastle.asn1.cms.Attribute.getInstance (e)));
    }
  }

  public void output (OutputStream os) throws IOException {
    ASN1EncodableVector v = new ASN1EncodableVector ();
    for (Attribute a : attributes) {
      v.add (a.toBC ());
    }
    os.write (new DERSet (v).getEncoded ());
  }
}

// Stand-in for the toolkit's Attribute; hands on to BouncyCastle's cms Attribute.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSequence;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.util.Utils;

public class Attribute
{
  final ASN1ObjectID type;
  /** the SET OF values, held as a sequence */
  private final ASN1Sequence values;

  public Attribute (ASN1ObjectID type, ASN1Object value) {
    this.type = type;
    values = new ASN1Sequence ();
    values.addElement (value);
  }

  Attribute (org.bouncycastle.asn1.cms.Attribute attr) throws IOException {
    type = new ASN1ObjectID (attr.getAttrType ().getId ());
    values = new ASN1Sequence (Utils.toStream (
      new DLSequence (attr.getAttrValues ().toArray ()).getEncoded ()));
  }

  /** The values, each an ASN1Object. */
  public Vector getValues () {
    Vector v = new Vector ();
    for (int i = 0; i < values.size (); i++) {
      v.addElement (values.elementAt (i));
    }
    return v;
  }

  org.bouncycastle.asn1.cms.Attribute toBC () {
    return new org.bouncycastle.asn1.cms.Attribute (new ASN1ObjectIdentifier (type.toString ()),
      new DERSet (org.bouncycastle.asn1.ASN1Sequence.getInstance (Utils.toBytes (values)).toArray ()));
  }
}

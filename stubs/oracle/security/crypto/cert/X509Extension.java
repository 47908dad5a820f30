// Stand-in for the toolkit's X509Extension; hands on to BouncyCastle's Extension.
package oracle.security.crypto.cert;

import org.bouncycastle.asn1.x509.Extension;

import oracle.security.crypto.asn1.ASN1ObjectID;

public class X509Extension
{
  protected Extension ext;

  protected X509Extension () {
  }

  public ASN1ObjectID getType () {
    return new ASN1ObjectID (ext.getExtnId ().getId ());
  }

  public boolean getCritical () {
    return ext.isCritical ();
  }
}

// Stand-in for the toolkit's ExtKeyUsageExtension; hands on to BouncyCastle's ExtendedKeyUsage.
package oracle.security.crypto.cert.ext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.X509Extension;

public class ExtKeyUsageExtension
  extends X509Extension
{
  /** An empty, non-critical extended key usage extension. */
  public ExtKeyUsageExtension () {
    // the value is an empty SEQUENCE of key purposes
    ext = new Extension (Extension.extendedKeyUsage, false, new byte[] {0x30, 0});
  }

  public boolean hasKeyPurpose (ASN1ObjectID purpose) {
    return ExtendedKeyUsage.getInstance (ext.getParsedValue ()).hasKeyPurposeId (
      KeyPurposeId.getInstance (new ASN1ObjectIdentifier (purpose.toString ())));
  }
}

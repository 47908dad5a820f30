// Stand-in for the toolkit's ESSCertID (RFC 2634); hands on to BouncyCastle's ess ESSCertID.
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.MessageDigest;
import oracle.security.crypto.util.Utils;

/**
 * Holds a certificate identifier whose hash is SHA-1 over the certificate's encoding; compareTo
 * recomputes that hash for a given certificate and compares the bytes.
 */
public class ESSCertID
  implements ASN1Object
{
  private static final ASN1ObjectID SHA1 = new ASN1ObjectID ("1.3.14.3.2.26");

  private org.bouncycastle.asn1.ess.ESSCertID id;

  public ESSCertID (InputStream is) throws IOException {
    input (is);
  }

  /** The certificate's SHA-1 hash, without issuerSerial. */
  public ESSCertID (X509 cert) throws AlgorithmIdentifierException {
    id = new org.bouncycastle.asn1.ess.ESSCertID (hash (cert));
  }

  public void input (InputStream is) throws IOException {
    id = org.bouncycastle.asn1.ess.ESSCertID.getInstance (Utils.toBytes (new ASN1Sequence (is)));
  }

  public void output (OutputStream os) throws IOException {
    os.write (id.getEncoded ());
  }

  /** true when the certificate's hash matches */
  public boolean compareTo (X509 cert) throws AlgorithmIdentifierException {
    return Utils.areEqual (id.getCertHash (), hash (cert));
  }

  private static byte[] hash (X509 cert) throws AlgorithmIdentifierException {
    return MessageDigest.getInstance (new AlgorithmIdentifier (SHA1)).computeDigest (Utils.toBytes (cert));
  }
}

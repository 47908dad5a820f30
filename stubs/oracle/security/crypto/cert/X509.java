// Stand-in for the toolkit's X509 certificate; hands on to BouncyCastle's X509CertificateHolder.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.util.Utils;

public class X509
  implements ASN1Object
{
  private X509CertificateHolder cert;

  /** Reads one DER-encoded certificate. */
  public X509 (InputStream is) throws IOException {
    input (is);
  }

  public void input (InputStream is) throws IOException {
    cert = new X509CertificateHolder (Utils.toBytes (new ASN1Sequence (is)));
  }

  public void output (OutputStream os) throws IOException {
    os.write (cert.getEncoded ());
  }

  /** The extensions, null when the certificate has none. */
  public X509ExtensionSet getExtensionSet () {
    Extensions e = cert.getExtensions ();
    return (e == null) ? null : new X509ExtensionSet (e);
  }
}

// Stand-in for the toolkit's X509ExtensionSet; hands on to BouncyCastle's Extensions.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.cert.ext.ExtKeyUsageExtension;
import oracle.security.crypto.util.Utils;

/**
 * Wraps a parsed extension list that getExtension searches by object identifier, giving an
 * ExtKeyUsageExtension for extended key usage; toString lists each identifier, marking critical
 * ones.
 */
public class X509ExtensionSet
  implements ASN1Object
{
  private Extensions extensions;

  X509ExtensionSet (Extensions extensions) {
    this.extensions = extensions;
  }

  public X509ExtensionSet (InputStream is) throws IOException {
    input (is);
  }

  public void input (InputStream is) throws IOException {
    extensions = Extensions.getInstance (Utils.toBytes (new ASN1Sequence (is)));
  }

  public void output (OutputStream os) throws IOException {
    os.write (extensions.getEncoded ());
  }

  /** The extension of that type, an ExtKeyUsageExtension for extended key usage; null when absent. */
  public X509Extension getExtension (ASN1ObjectID type) {
    Extension e = extensions.getExtension (new ASN1ObjectIdentifier (type.toString ()));
    if (e == null) {
      return null;
    }
    X509Extension x = Extension.extendedKeyUsage.equals (e.getExtnId ())
      ? new ExtKeyUsageExtension () : new X509Extension ();
    x.ext = e;
    return x;
  }

  public String toString () {
    StringBuilder s = new StringBuilder ("{");
    for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs ()) {
      s.append (' ').append (oid.getId ())
       .append (extensions.getExtension (oid).isCritical () ? " (critical)" : "");
    }
    return s.append (" }").toString ();
  }
}

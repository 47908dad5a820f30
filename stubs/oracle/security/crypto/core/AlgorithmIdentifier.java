// Stand-in for the toolkit's AlgorithmIdentifier; hands on to BouncyCastle's AlgorithmIdentifier.
package oracle.security.crypto.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.util.Utils;

public class AlgorithmIdentifier
  implements ASN1Object
{
  org.bouncycastle.asn1.x509.AlgorithmIdentifier alg;

  /** Parameters are kept as they were read: absent stays absent, NULL stays NULL. */
  public AlgorithmIdentifier (ASN1Sequence seq) {
    alg = org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance (Utils.toBytes (seq));
  }

  /** The algorithm with NULL parameters. */
  public AlgorithmIdentifier (ASN1ObjectID oid) {
    alg = new org.bouncycastle.asn1.x509.AlgorithmIdentifier (
      new ASN1ObjectIdentifier (oid.toString ()), DERNull.INSTANCE);
  }

  public void input (InputStream is) throws IOException {
    alg = org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance (
      Utils.toBytes (new ASN1Sequence (is)));
  }

  public void output (OutputStream os) throws IOException {
    os.write (alg.getEncoded ());
  }

  public String toString () {
    return new DefaultAlgorithmNameFinder ().getAlgorithmName (alg.getAlgorithm ());
  }
}

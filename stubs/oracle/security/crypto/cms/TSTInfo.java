// Stand-in for the toolkit's TSTInfo (RFC 3161); hands on to BouncyCastle's asn1 TSTInfo.
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.tsp.MessageImprint;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.Utils;

/**
 * Holds a time-stamp token's info; the building constructor sets policy, message imprint, serial,
 * time and an optional nonce and passes no accuracy, ordering, TSA or extensions, and the getters
 * read the imprint back.
 */
public class TSTInfo
  implements ASN1Object
{
  private org.bouncycastle.asn1.tsp.TSTInfo info;

  public TSTInfo (InputStream is) throws IOException {
    input (is);
  }

  /** @param nonce null for none */
  public TSTInfo (ASN1ObjectID policy, AlgorithmIdentifier hashAlg, byte[] hashedMessage,
                  BigInteger serialNumber, Date genTime, BigInteger nonce) {
    info = new org.bouncycastle.asn1.tsp.TSTInfo (
      new ASN1ObjectIdentifier (policy.toString ()),
      new MessageImprint (CMSSignedDataContentInfo.bc (hashAlg), hashedMessage),
      new ASN1Integer (serialNumber), new ASN1GeneralizedTime (genTime), null, null,
      (nonce == null) ? null : new ASN1Integer (nonce), null, null);
  }

  public void input (InputStream is) throws IOException {
    info = org.bouncycastle.asn1.tsp.TSTInfo.getInstance (Utils.toBytes (new ASN1Sequence (is)));
  }

  public void output (OutputStream os) throws IOException {
    os.write (info.getEncoded ());
  }

  public AlgorithmIdentifier getMessageImprintHashAlgID () {
    return CMSSignerInfo.algorithm (info.getMessageImprint ().getHashAlgorithm ());
  }

  public byte[] getMessageImprintHashMsg () {
    return info.getMessageImprint ().getHashedMessage ();
  }
}

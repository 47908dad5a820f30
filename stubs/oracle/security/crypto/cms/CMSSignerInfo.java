// Stand-in for the toolkit's CMSSignerInfo; hands on to BouncyCastle's SignerInformation.
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.SignerInformation;

import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.Streamable;
import oracle.security.crypto.util.Utils;

/**
 * Wraps one signer of a SignedData and converts its algorithm identifiers and attribute tables
 * into this package's types by re-reading their DER encoding, giving null for absent attribute
 * sets.
 */
public class CMSSignerInfo
{
  final SignerInformation signer;

  CMSSignerInfo (SignerInformation signer) {
    this.signer = signer;
  }

  public AlgorithmIdentifier getDigestAlgID () {
    return algorithm (signer.getDigestAlgorithmID ());
  }

  public AlgorithmIdentifier getDigestEncryptionAlgID () {
    return algorithm (signer.toASN1Structure ().getDigestEncryptionAlgorithm ());
  }

  /** null when absent */
  public AttributeSet getSignedAttributes () {
    return attributes (signer.getSignedAttributes ());
  }

  /** null when absent */
  public AttributeSet getUnsignedAttributes () {
    return attributes (signer.getUnsignedAttributes ());
  }

  /** true when the signer is named by subjectKeyIdentifier */
  public boolean isSPKI () {
    return signer.getSID ().getSubjectKeyIdentifier () != null;
  }

  private static AttributeSet attributes (AttributeTable table) {
    return (table == null) ? null : convert (table.toASN1Structure (), new AttributeSet ());
  }

  static AlgorithmIdentifier algorithm (org.bouncycastle.asn1.x509.AlgorithmIdentifier alg) {
    return new AlgorithmIdentifier (convert (alg, new ASN1Sequence ()));
  }

  /** Reads the stand-in from the encoding of a BouncyCastle value. */
  private static <T extends Streamable> T convert (ASN1Encodable from, T to) {
    try {
      to.input (Utils.toStream (from.toASN1Primitive ().getEncoded ()));
      return to;
    } catch (IOException e) {
      throw new UncheckedIOException (e);
    }
  }
}

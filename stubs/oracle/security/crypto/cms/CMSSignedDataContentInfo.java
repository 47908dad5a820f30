// Stand-in for the toolkit's CMSSignedDataContentInfo (SignedData over a TSTInfo); hands on to
// BouncyCastle's CMS classes and the JDK's signatures.
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.core.SignatureException;
import oracle.security.crypto.util.Utils;

/**
 * Holds the TSTInfo encoding and, after input or addSignature, the SignedData that carries it. The
 * TSTInfo constructor leaves that SignedData null, so output, addCertificate, the certificate and
 * signer queries, verifySignature and toString need one of those calls first. addSignature forms
 * the signature name as digest name, WITH, encryption name. It names the signer by issuer and
 * serial, or by the truncated key identifier, and encapsulates the content as id-ct-TSTInfo.
 * getSignerInfo tries issuer and serial, then that key identifier; verifySignature checks the
 * signer found with the certificate. BouncyCastle and JDK failures are rethrown as this package's
 * checked exceptions.
 */
public class CMSSignedDataContentInfo
  implements ASN1Object
{
  /** the TSTInfo's DER */
  private byte[] content;
  /** null until signed or read */
  private CMSSignedData signed;

  public CMSSignedDataContentInfo (InputStream is) throws IOException {
    input (is);
  }

  public CMSSignedDataContentInfo (TSTInfo tstInfo) {
    content = Utils.toBytes (tstInfo);
  }

  public void input (InputStream is) throws IOException {
    try {
      signed = new CMSSignedData (ContentInfo.getInstance (Utils.toBytes (new ASN1Sequence (is))));
    } catch (CMSException | IllegalArgumentException e) {
      throw new IOException ("Invalid SignedData: " + e.getMessage ());
    }
    content = (byte[])signed.getSignedContent ().getContent ();
  }

  public void output (OutputStream os) throws IOException {
    os.write (signed.getEncoded (ASN1Encoding.DER));
  }

  /**
   * Signs the content. With signed attributes, contentType and messageDigest are computed afresh;
   * with useSPKI64 the signer is named by the 64-bit key identifier of RFC 5280 4.2.1.2 (2).
   */
  public void addSignature (AttributeSet signedAttrs, PrivateKey key, X509 cert,
                            AlgorithmIdentifier digestAlg, AlgorithmIdentifier digestEncryptionAlg,
                            AttributeSet unsignedAttrs, boolean useSPKI64)
    throws AlgorithmIdentifierException, InvalidKeyException, SignatureException
  {
    try {
      DefaultAlgorithmNameFinder names = new DefaultAlgorithmNameFinder ();
      ContentSigner signer = new JcaContentSignerBuilder (
        names.getAlgorithmName (bc (digestAlg)) + "WITH" + names.getAlgorithmName (bc (digestEncryptionAlg)))
        .build (key.getKey ());
      // The signer info names digestEncryptionAlg as given.
      SignerInfoGeneratorBuilder builder = new SignerInfoGeneratorBuilder (
        new JcaDigestCalculatorProviderBuilder ().build (), sigAlg -> bc (digestEncryptionAlg));
      if (signedAttrs == null) {
        builder.setDirectSignature (true);
      } else {
        AttributeTable table = table (signedAttrs)
          .remove (CMSAttributes.contentType).remove (CMSAttributes.messageDigest);
        builder.setSignedAttributeGenerator (params -> table
          .add (CMSAttributes.contentType,
                (ASN1ObjectIdentifier)params.get (CMSAttributeTableGenerator.CONTENT_TYPE))
          .add (CMSAttributes.messageDigest,
                new DEROctetString ((byte[])params.get (CMSAttributeTableGenerator.DIGEST))));
      }
      if (unsignedAttrs != null) {
        builder.setUnsignedAttributeGenerator (new SimpleAttributeTableGenerator (table (unsignedAttrs)));
      }
      X509CertificateHolder holder = holder (cert);
      CMSSignedDataGenerator gen = new CMSSignedDataGenerator ();
      gen.addSignerInfoGenerator (useSPKI64 ? builder.build (signer, keyId (holder))
                                            : builder.build (signer, holder));
      signed = gen.generate (
        new CMSProcessableByteArray (PKCSObjectIdentifiers.id_ct_TSTInfo, content), true);
    } catch (IllegalArgumentException e) {
      throw new AlgorithmIdentifierException (e.getMessage ());
    } catch (OperatorCreationException e) {
      if (e.getCause () instanceof java.security.InvalidKeyException) {
        throw new InvalidKeyException (e.getMessage ());
      }
      throw new AlgorithmIdentifierException (e.getMessage ());
    } catch (CMSException e) {
      throw new SignatureException (e.getMessage ());
    }
  }

  public void addCertificate (X509 cert) {
    List<X509CertificateHolder> certs = new ArrayList<> (signed.getCertificates ().getMatches (null));
    certs.add (holder (cert));
    try {
      signed = CMSSignedData.replaceCertificatesAndCRLs (signed, new CollectionStore<> (certs), null, null);
    } catch (CMSException e) {
      throw new IllegalStateException (e);
    }
  }

  /** The certificates, each an X509. */
  public Vector getCertificates () throws IOException {
    Vector v = new Vector ();
    for (X509CertificateHolder h : signed.getCertificates ().getMatches (null)) {
      v.addElement (new X509 (Utils.toStream (h.getEncoded ())));
    }
    return v;
  }

  /** The signers, each a CMSSignerInfo. */
  public Enumeration signers () {
    Vector v = new Vector ();
    for (SignerInformation s : signed.getSignerInfos ().getSigners ()) {
      v.addElement (new CMSSignerInfo (s));
    }
    return v.elements ();
  }

  /** The signer named by the certificate's issuer and serial or by its 64-bit key identifier. */
  public CMSSignerInfo getSignerInfo (X509 cert)
    throws UnknownSignerException, AlgorithmIdentifierException
  {
    X509CertificateHolder h = holder (cert);
    SignerInformationStore store = signed.getSignerInfos ();
    SignerInformation s = store.get (new SignerId (h.getIssuer (), h.getSerialNumber ()));
    if (s == null) {
      s = store.get (new SignerId (keyId (h)));
    }
    if (s == null) {
      throw new UnknownSignerException ("No signer for certificate " + h.getSubject ());
    }
    return new CMSSignerInfo (s);
  }

  /** The content, the TSTInfo's DER. */
  public byte[] getEnclosed () {
    return content.clone ();
  }

  public void verifySignature (X509 cert)
    throws AlgorithmIdentifierException, AuthenticationException, UnknownSignerException
  {
    SignerInformation s = getSignerInfo (cert).signer;
    try {
      if (!s.verify (new JcaSimpleSignerInfoVerifierBuilder ().build (holder (cert)))) {
        throw new AuthenticationException ("Signature does not verify");
      }
    } catch (OperatorCreationException | CertificateException e) {
      throw new AlgorithmIdentifierException (e.getMessage ());
    } catch (CMSException e) {
      throw new AuthenticationException (e.getMessage ());
    }
  }

  public String toString () {
    return "{ contentType = " + signed.getSignedContentTypeOID ()
      + ", signers = " + signed.getSignerInfos ().size ()
      + ", certificates = " + signed.getCertificates ().getMatches (null).size () + " }";
  }

  static org.bouncycastle.asn1.x509.AlgorithmIdentifier bc (AlgorithmIdentifier alg) {
    return org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance (Utils.toBytes (alg));
  }

  private static AttributeTable table (AttributeSet attrs) {
    return new AttributeTable (org.bouncycastle.asn1.ASN1Set.getInstance (Utils.toBytes (attrs)));
  }

  private static X509CertificateHolder holder (X509 cert) {
    try {
      return new X509CertificateHolder (Utils.toBytes (cert));
    } catch (IOException e) {
      throw new UncheckedIOException (e);
    }
  }

  /** The 64-bit subjectKeyIdentifier of RFC 5280 4.2.1.2, method 2. */
  private static byte[] keyId (X509CertificateHolder cert) throws AlgorithmIdentifierException {
    try {
      return new JcaX509ExtensionUtils ().createTruncatedSubjectKeyIdentifier (
        cert.getSubjectPublicKeyInfo ()).getKeyIdentifier ();
    } catch (NoSuchAlgorithmException e) {
      throw new AlgorithmIdentifierException (e.getMessage ());
    }
  }
}

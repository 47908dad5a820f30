/*
 * JUnit tests for the timestamp protocol classes. They cover DER round trips of requests and
 * responses, HTTP exchanges over loopback, and the refusals of the `TSPUtils` checks, each matched
 * by a fragment of its message. `setUp` runs once and creates two RSA identities, each a key pair
 * with a self-signed certificate that has a critical timestamping extended key usage. It also
 * installs the content handler factory, which the JVM allows only once. The tests share these
 * static fields. Helpers build a response signed by any key in the name of any certificate, parse
 * a response back from its encoding, and serve one HTTP reply on a fresh loopback socket.
 */
package oracle.security.crypto.tsp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.cert.Attribute;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.cert.X509ExtensionSet;
import oracle.security.crypto.cmp.PKIStatusInfo;
import oracle.security.crypto.cmp.PKIStatusInfo.Failure;
import oracle.security.crypto.cmp.PKIStatusInfo.Status;
import oracle.security.crypto.cms.ESSCertID;
import oracle.security.crypto.cms.TSTInfo;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.util.Utils;

class TSPTest
{
  static final AlgorithmIdentifier SHA256 = algorithm ("2.16.840.1.101.3.4.2.1");
  static final AlgorithmIdentifier RSA = algorithm ("1.2.840.113549.1.1.1");
  static final byte[] DATA = "data to stamp".getBytes (StandardCharsets.UTF_8);

  /**
   * `keys` signs as `cert`; `otherKeys` and `otherCert` are a second identity, used to build
   * mismatches.
   */
  static KeyPair keys, otherKeys;
  static X509 cert, otherCert;

  @BeforeAll
  static void setUp () throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance ("RSA");
    gen.initialize (2048);
    keys = gen.generateKeyPair ();
    otherKeys = gen.generateKeyPair ();
    // The extension is critical and names timestamping; `keyPurposeRules` shows that
    // `verifyKeyPurposeID` refuses anything less.
    cert = certificate (keys, eku (true, KeyPurposeId.id_kp_timeStamping));
    otherCert = certificate (otherKeys, eku (true, KeyPurposeId.id_kp_timeStamping));
    URLConnection.setContentHandlerFactory (new TSPContentHandlerFactory ());
  }

  @Test
  void imprintFromDataEqualsImprintFromDigest () throws Exception {
    // `true` hashes `DATA`; `false` takes the given bytes as the digest. The equality shows that
    // both paths give the same imprint.
    MessageImprint fromData = new MessageImprint (SHA256, DATA, true);
    MessageImprint fromDigest = new MessageImprint (SHA256,
      java.security.MessageDigest.getInstance ("SHA-256").digest (DATA), false);
    assertEquals (fromData, fromDigest);
    TSPUtils.validateMessageImprint (fromData);
    TSPUtils.validateMessageImprint (fromDigest);
  }

  @Test
  void requestEncodesAndParsesBack () throws Exception {
    MessageImprint imprint = new MessageImprint (SHA256, DATA, true);
    TSAPolicyID policy = new TSAPolicyID (new ASN1ObjectID ("1.2.3.4.1"));
    byte[] nonce = {0x12, 0x34, 0x56};
    X509ExtensionSet extensions = new X509ExtensionSet (Utils.toStream (new Extensions (
      eku (false, KeyPurposeId.id_kp_timeStamping)).getEncoded ()));
    // Every optional field is set, so the round trip exercises each one.
    TSPTimeStampReq req = new TSPTimeStampReq (imprint, policy, nonce, true, extensions);

    TSPTimeStampReq back = new TSPTimeStampReq (Utils.toStream (req));
    assertEquals (req, back);
    // The version is not passed in, so this shows that the constructor writes 1.
    assertEquals (1, back.getVersion ());
    assertEquals (imprint, back.getMessageImprint ());
    assertEquals (policy, back.getReqPolicy ());
    assertArrayEquals (nonce, back.getNonce ());
    assertTrue (back.getCertReq ());
    // Extensions are compared by their encodings.
    assertArrayEquals (Utils.toBytes (extensions), Utils.toBytes (back.getExtensions ()));
  }

  @Test
  void httpExchangeOnLoopback () throws Exception {
    TSPTimeStampReq req = new TSPTimeStampReq (new MessageImprint (SHA256, DATA, true));

    // `serveOnce` answers a single connection, so each exchange needs its own server and URL.
    TSPTimeStampResp resp = new HttpTSPRequest (req, serveOnce ("application/timestamp-reply")).getResponse ();
    assertEquals (req.getMessageImprint (), resp.getMessageImprint ());

    URL url = serveOnce ("application/timestamp-reply");
    // The static form takes a connection that the caller opened.
    resp = HttpTSPRequest.getResponse (req, (HttpURLConnection)url.openConnection ());
    assertEquals (req.getMessageImprint (), resp.getMessageImprint ());
    // The reply from `serveOnce` is signed with `keys` in the name of `cert`, so its token
    // verifies against `cert`.
    TSPUtils.verifyTimeStampTokenSignature (resp.getTimeStampToken (), cert);

    // a reply of another content type gives null
    assertNull (new HttpTSPRequest (req, serveOnce ("application/octet-stream")).getResponse ());
  }

  @Test
  void signedResponseEncodesAndParsesBack () throws Exception {
    MessageImprint imprint = new MessageImprint (SHA256, DATA, true);
    // The `response` helper always asks for the signer certificate, so the parsed reply carries
    // it.
    TSPTimeStampResp resp = response (keys, cert, signingCertificate (cert), Status.GRANTED, null, imprint);

    TSPTimeStampResp back = new TSPTimeStampResp (Utils.toStream (resp));
    assertEquals (Status.GRANTED.getValue (), back.getStatus ().getStatus ().getValue ());
    assertEquals (imprint, back.getMessageImprint ());
    assertArrayEquals (Utils.toBytes (cert), Utils.toBytes (back.getSignerCert ()));
    assertEquals (resp, back);

    // new signing parameters sign again, though the response was encoded before
    resp.setSigningParameters (new PrivateKey (otherKeys.getPrivate ()), otherCert, SHA256, RSA,
                               signingCertificate (otherCert), null, false);
    // `parsed` encodes `resp` again, so the signer certificate read back shows whether the new
    // parameters took effect.
    assertArrayEquals (Utils.toBytes (otherCert), Utils.toBytes (parsed (resp).getSignerCert ()));
  }

  @Test
  void goodResponsePassesTheChecks () throws Exception {
    // The checks run on the parsed form, as a client would see it.
    TSPTimeStampResp resp = parsed (response (keys, cert, signingCertificate (cert), Status.GRANTED, null,
      new MessageImprint (SHA256, DATA, true)));
    TSPUtils.validateStatus (resp);
    TSPUtils.verifyTimeStampTokenSignature (resp.getTimeStampToken (), cert);
    // The certificate checked here is the one carried in the response.
    TSPUtils.verifyKeyPurposeID (resp.getSignerCert ());
  }

  @Test
  void requestParsingRefusesBadVersionAndUnknownField () throws Exception {
    MessageImprint imprint = new MessageImprint (SHA256, DATA, true);
    // A request with only version 2 and an imprint, which the parser must refuse for its version.
    ASN1Sequence version2 = new ASN1Sequence ();
    version2.addElement (new ASN1Integer (2));
    version2.addElement (imprint);
    assertThrows (TSPFormatException.class, () -> new TSPTimeStampReq (Utils.toStream (version2)));

    ASN1Sequence unknown = new ASN1Sequence ();
    unknown.addElement (new ASN1Integer (1));
    unknown.addElement (imprint);
    // An extra OCTET STRING that fits no field of a request.
    unknown.addElement (new ASN1OctetString (new byte[] {1}));
    assertThrows (TSPFormatException.class, () -> new TSPTimeStampReq (Utils.toStream (unknown)));
  }

  @Test
  void httpRequestStreamRefusesGetAndWrongOrMissingContentType () {
    // The three heads are a GET, a POST of the wrong content type, and a POST with no
    // Content-Type.
    for (String head : new String[] {
           "GET / HTTP/1.1\r\nContent-Type: application/timestamp-query\r\n\r\n",
           "POST / HTTP/1.1\r\nContent-Type: text/plain\r\n\r\n",
           "POST / HTTP/1.1\r\nHost: localhost\r\n\r\n" }) {
      // ISO-8859-1 maps each byte to one char and back. The two body bytes therefore arrive
      // unchanged, and only the head can cause the refusal.
      byte[] request = (head + new String (new byte[] {0x30, 0}, StandardCharsets.ISO_8859_1))
        .getBytes (StandardCharsets.ISO_8859_1);
      assertThrows (InvalidHttpRequestException.class, () -> new HttpTSPRequest (Utils.toStream (request)), head);
    }
  }

  @Test
  void imprintValidationRefusesWrongLengthAndUnknownAlgorithm () {
    // A 20-byte digest under SHA-256, which produces 32 bytes.
    assertThrows (TSPException.class, () ->
      TSPUtils.validateMessageImprint (new MessageImprint (SHA256, new byte[20], false)));
    AlgorithmIdentifier unknown = algorithm ("1.2.3.4.5");
    assertThrows (AlgorithmIdentifierException.class, () -> new MessageImprint (unknown, DATA, true));
    assertThrows (AlgorithmIdentifierException.class, () ->
      TSPUtils.validateMessageImprint (new MessageImprint (unknown, new byte[32], false)));
  }

  @Test
  void validateStatusRules () throws Exception {
    MessageImprint imprint = new MessageImprint (SHA256, DATA, true);
    AttributeSet signed = signingCertificate (cert);
    // A rejection that has a failure info and no token passes.
    TSPUtils.validateStatus (response (keys, cert, signed, Status.REJECTION, new Failure[] {Failure.BAD_ALG}, null));

    // Each case breaks one rule: a granted status without a token, a rejection with a token, a
    // rejection without failure info.
    assertRefused ("MUST be present", () -> TSPUtils.validateStatus (
      response (keys, cert, signed, Status.GRANTED, null, null)));
    assertRefused ("MUST NOT be present", () -> TSPUtils.validateStatus (
      response (keys, cert, signed, Status.REJECTION, new Failure[] {Failure.BAD_ALG}, imprint)));
    assertRefused ("failInfo missing", () -> TSPUtils.validateStatus (
      response (keys, cert, signed, Status.REJECTION, null, null)));
    // `statusOnly` builds the status with BouncyCastle, to encode values that the toolkit's
    // `Status` and `Failure` types are not used for here.
    assertRefused ("PKIFailureInfo: 1", () -> TSPUtils.validateStatus (statusOnly (
      new org.bouncycastle.asn1.cmp.PKIStatusInfo (PKIStatus.rejection, null,
        new PKIFailureInfo (PKIFailureInfo.badMessageCheck)))));
    // RFC 4210 defines statuses 0 to 5 only, so 6 must be refused.
    assertRefused ("PKIStatus: 6", () -> TSPUtils.validateStatus (statusOnly (
      new org.bouncycastle.asn1.cmp.PKIStatusInfo (PKIStatus.getInstance (
        new org.bouncycastle.asn1.ASN1Integer (6))))));
  }

  @Test
  void tokenSignatureRules () throws Exception {
    MessageImprint imprint = new MessageImprint (SHA256, DATA, true);
    TSPTimeStampResp good = parsed (response (keys, cert, signingCertificate (cert), Status.GRANTED, null, imprint));
    // A valid token, checked against a certificate that did not sign it.
    assertRefused ("does not correspond", () ->
      TSPUtils.verifyTimeStampTokenSignature (good.getTimeStampToken (), otherCert));

    TSPTimeStampResp noAttribute = parsed (response (keys, cert, new AttributeSet (), Status.GRANTED, null, imprint));
    assertRefused ("not present", () ->
      TSPUtils.verifyTimeStampTokenSignature (noAttribute.getTimeStampToken (), cert));

    // the attribute among the unsigned attributes, which the signature does not cover
    TSPTimeStampResp unsigned = response (keys, cert, new AttributeSet (), Status.GRANTED, null, imprint);
    // The signing-certificate attribute is passed as unsigned, with an empty signed set.
    unsigned.setSigningParameters (new PrivateKey (keys.getPrivate ()), cert, SHA256, RSA,
                                   new AttributeSet (), signingCertificate (cert), false);
    assertRefused ("not present", () ->
      TSPUtils.verifyTimeStampTokenSignature (parsed (unsigned).getTimeStampToken (), cert));

    // signed with another key, in the name of cert
    TSPTimeStampResp forged = parsed (response (otherKeys, cert, signingCertificate (cert), Status.GRANTED, null, imprint));
    // The signature was made with `otherKeys`, so `cert`'s public key does not verify it.
    assertRefused ("could not be verified", () ->
      TSPUtils.verifyTimeStampTokenSignature (forged.getTimeStampToken (), cert));
  }

  @Test
  void keyPurposeRules () throws Exception {
    // A non-critical timestamping extension, an extension naming only server auth, and no
    // extension at all each fail.
    assertRefused ("not marked", () -> TSPUtils.verifyKeyPurposeID (
      certificate (keys, eku (false, KeyPurposeId.id_kp_timeStamping))));
    assertRefused ("not present", () -> TSPUtils.verifyKeyPurposeID (
      certificate (keys, eku (true, KeyPurposeId.id_kp_serverAuth))));
    assertRefused ("not present", () -> TSPUtils.verifyKeyPurposeID (certificate (keys)));
  }

  /**
   * `assertThrows` also accepts subclasses of `TSPException`. The actual message is shown when the
   * fragment is missing.
   */
  private static void assertRefused (String message, Executable check) {
    TSPException e = assertThrows (TSPException.class, check);
    assertTrue (e.getMessage ().contains (message), e.getMessage ());
  }

  private static AlgorithmIdentifier algorithm (String oid) {
    return new AlgorithmIdentifier (new ASN1ObjectID (oid));
  }

  private static Extension eku (boolean critical, KeyPurposeId purpose) throws IOException {
    return new Extension (Extension.extendedKeyUsage, critical, new ExtendedKeyUsage (purpose).getEncoded ());
  }

  /** A self-signed certificate of the key pair. */
  private static X509 certificate (KeyPair kp, Extension... extensions) throws Exception {
    // Subject and issuer are the same name, so the certificate is self-signed. It has serial 10
    // and is valid from now for 86400000 ms, which is one day.
    X500Name name = new X500Name ("CN=Test TSA");
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder (name, BigInteger.TEN,
      new Date (), new Date (System.currentTimeMillis () + 86400000L), name, kp.getPublic ());
    for (Extension e : extensions) {
      builder.addExtension (e);
    }
    return new X509 (Utils.toStream (builder.build (
      new JcaContentSignerBuilder ("SHA256withRSA").build (kp.getPrivate ())).getEncoded ()));
  }

  private static AttributeSet signingCertificate (X509 x) throws Exception {
    AttributeSet attrs = new AttributeSet ();
    attrs.addAttribute (new Attribute (TSP.id_aa_signingCertificate, new ESSCertID (x)));
    return attrs;
  }

  /** A response signed with kp in the name of x; imprint null for a response without a token. */
  private static TSPTimeStampResp response (KeyPair kp, X509 x, AttributeSet signed, Status status,
                                            Failure[] failures, MessageImprint imprint) {
    // A null imprint gives no `TSTInfo` and so a response without a token. Otherwise the token has
    // serial 1, the current time and no nonce.
    TSTInfo tstInfo = (imprint == null) ? null : new TSTInfo (new ASN1ObjectID ("1.2.3.4.1"),
      imprint.getHashAlgorithm (), imprint.getHashedMessage (), BigInteger.ONE, new Date (), null);
    // `true` puts the signer certificate into the response.
    return new TSPTimeStampResp (new PrivateKey (kp.getPrivate ()), x, SHA256, RSA, signed, null, false,
      new PKIStatusInfo (status, failures), tstInfo, true);
  }

  /**
   * Encodes the response and parses it back, so checks see what would travel over the wire.
   */
  private static TSPTimeStampResp parsed (TSPTimeStampResp resp) throws IOException {
    return new TSPTimeStampResp (Utils.toStream (resp));
  }

  /**
   * Wraps the status alone in a SEQUENCE, giving a response with no token.
   */
  private static TSPTimeStampResp statusOnly (ASN1Encodable status) throws IOException {
    return new TSPTimeStampResp (Utils.toStream (new DERSequence (status).getEncoded ()));
  }

  /** A TSA for one connection: reads the request, answers a signed response of that content type. */
  private static URL serveOnce (String contentType) throws IOException {
    // Port 0 picks a free port; a backlog of 1 is enough for one connection.
    ServerSocket server = new ServerSocket (0, 1, InetAddress.getLoopbackAddress ());
    Thread tsa = new Thread (() -> {
      // Both the server and the accepted socket are closed after one exchange, so the URL serves
      // only once.
      try (server; Socket socket = server.accept ()) {
        TSPTimeStampReq req = new HttpTSPRequest (socket.getInputStream ()).getRequest ();
        // Echoes the request's imprint, so the client's imprint comparison holds. The content type
        // is the caller's choice, so a wrong one can be tested.
        byte[] body = Utils.toBytes (response (keys, cert, signingCertificate (cert), Status.GRANTED, null,
                                               req.getMessageImprint ()));
        OutputStream out = socket.getOutputStream ();
        out.write (("HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes (StandardCharsets.US_ASCII));
        out.write (body);
      } catch (Exception e) {
        // A failure on the server side is printed; the client then sees the failed exchange.
        e.printStackTrace ();
      }
    });
    // As a daemon, a thread still blocked in `accept` does not keep the test JVM alive.
    tsa.setDaemon (true);
    tsa.start ();
    return new URL ("http", server.getInetAddress ().getHostAddress (), server.getLocalPort (), "/");
  }
}

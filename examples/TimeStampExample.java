/*
 * Runs a timestamp authority and its client in one process, for each file named on the command
 * line after the keystore path and password. The authority runs in `serve` on a daemon thread
 * bound to a free loopback port. It signs with the key and certificate of the keystore's first
 * alias, which the client also uses to check the replies. For each file, the client sends a
 * SHA-256 imprint and a random nonce over HTTP. It then checks the reply's status, the imprint,
 * the certificate's key purpose and the token signature, and counts the files that fail. The
 * process exits with 1 if any file failed and 0 otherwise.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.Attribute;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.cmp.PKIStatusInfo;
import oracle.security.crypto.cms.ESSCertID;
import oracle.security.crypto.cms.TSTInfo;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.tsp.HttpTSPRequest;
import oracle.security.crypto.tsp.MessageImprint;
import oracle.security.crypto.tsp.TSP;
import oracle.security.crypto.tsp.TSPContentHandlerFactory;
import oracle.security.crypto.tsp.TSPTimeStampReq;
import oracle.security.crypto.tsp.TSPTimeStampResp;
import oracle.security.crypto.tsp.TSPUtils;
import oracle.security.crypto.util.Utils;

/**
 * A TSA on a loopback port and a client in one run: each named file is stamped and verified.
 * Arguments: keystore, its password, files.
 */
public class TimeStampExample
{
  /**
   * Serves as the imprint's hash algorithm on the client side and as the token's digest algorithm
   * on the authority side.
   */
  static final AlgorithmIdentifier SHA256 =
    new AlgorithmIdentifier (new ASN1ObjectID ("2.16.840.1.101.3.4.2.1"));
  /**
   * Signature algorithm passed to every response the authority builds.
   */
  static final AlgorithmIdentifier RSA =
    new AlgorithmIdentifier (new ASN1ObjectID ("1.2.840.113549.1.1.1"));
  /** this example TSA's policy */
  static final ASN1ObjectID POLICY = new ASN1ObjectID ("1.2.3.4.1");

  public static void main (String[] args) throws Exception {
    // `args[1]` unlocks both the keystore and its key entry, so the two must share one password.
    char[] password = args[1].toCharArray ();
    KeyStore ks = KeyStore.getInstance (new File (args[0]), password);
    // Only the first alias is used; an empty keystore makes `nextElement` throw
    // `NoSuchElementException`.
    String alias = ks.aliases ().nextElement ();
    PrivateKey key = new PrivateKey ((java.security.PrivateKey)ks.getKey (alias, password));
    // Parses the certificate's DER encoding again into the toolkit's `X509` type, which the
    // response constructor and the checks take.
    X509 cert = new X509 (Utils.toStream (ks.getCertificate (alias).getEncoded ()));

    // Port 0 lets the system pick a free port, read back with `getLocalPort`; binding to loopback
    // keeps the authority off other interfaces.
    ServerSocket server = new ServerSocket (0, 50, InetAddress.getLoopbackAddress ());
    Thread tsa = new Thread (() -> serve (server, key, cert));
    // `serve` never returns, so a non-daemon thread would keep the JVM alive; `System.exit` at the
    // end ends it anyway.
    tsa.setDaemon (true);
    tsa.start ();

    // The JVM accepts this factory only once; a second call throws an `Error`.
    URLConnection.setContentHandlerFactory (new TSPContentHandlerFactory ());
    URL url = new URL ("http", server.getInetAddress ().getHostAddress (), server.getLocalPort (), "/");
    int failed = 0;
    // Arguments from index 2 on are the files; with only two arguments, nothing is stamped and the
    // exit code is 0.
    for (int i = 2; i < args.length; i++) {
      try {
        // `true` makes the constructor hash the file's bytes, rather than take them as a ready
        // digest.
        MessageImprint imprint =
          new MessageImprint (SHA256, Files.readAllBytes (Paths.get (args[i])), true);
        // Draws a value in [0, 2^64). `toByteArray` gives its minimal two's-complement form, so it
        // has nine bytes with a leading zero when bit 63 is set, and fewer when the high bits are
        // zero.
        byte[] nonce = new BigInteger (64, new SecureRandom ()).toByteArray ();
        TSPTimeStampReq req = new TSPTimeStampReq (imprint, null, nonce, true, null);
        TSPTimeStampResp resp = new HttpTSPRequest (req, url).getResponse ();
        // Status is checked first, so a refused reply fails here before any field of a missing
        // token is read.
        TSPUtils.validateStatus (resp);
        if (!imprint.equals (resp.getMessageImprint ())) {
          throw new IOException ("the response's imprint is not the request's");
        }
        // Checks the locally loaded certificate, not the one in the reply.
        TSPUtils.verifyKeyPurposeID (cert);
        TSPUtils.verifyTimeStampTokenSignature (resp.getTimeStampToken (), cert);
        X509Certificate signer = (X509Certificate)CertificateFactory.getInstance ("X.509")
          .generateCertificate (Utils.toStream (resp.getSignerCert ()));
        System.out.println (args[i] + ": status " + resp.getStatus ().getStatus ().getValue () + ", imprint "
          + Utils.toHexString (imprint.getHashedMessage ()) + ", signer " + signer.getSubjectX500Principal ());
      } catch (Exception e) {
        // Any failure is printed with its file and counted, and the loop goes on with the next
        // file.
        System.out.println (args[i] + ": " + e.getClass ().getSimpleName () + ": " + e.getMessage ());
        failed++;
      }
    }
    System.exit (failed == 0 ? 0 : 1);
  }

  /** The TSA: answers each connection with a signed response, or HTTP 400 for a refused request. */
  static void serve (ServerSocket server, PrivateKey key, X509 cert) {
    // The serial goes up once per accepted connection. A request refused with 400 also uses up a
    // serial, because `continue` still runs the loop's update.
    for (BigInteger serial = BigInteger.ONE; ; serial = serial.add (BigInteger.ONE)) {
      // Closing the socket after each reply matches the `Connection: close` header that `reply`
      // writes.
      try (Socket socket = server.accept ()) {
        OutputStream out = socket.getOutputStream ();
        TSPTimeStampReq req;
        try {
          req = new HttpTSPRequest (socket.getInputStream ()).getRequest ();
        } catch (IOException e) {
          // `String.valueOf` turns a null exception message into "null" instead of throwing.
          reply (out, "400 Bad Request", "text/plain", String.valueOf (e.getMessage ()).getBytes (StandardCharsets.UTF_8));
          continue;
        }
        // The signing-certificate attribute goes among the signed attributes, because the token
        // signature check in the tests refuses a token without it there.
        AttributeSet signed = new AttributeSet ();
        signed.addAttribute (new Attribute (TSP.id_aa_signingCertificate, new ESSCertID (cert)));
        MessageImprint imprint = req.getMessageImprint ();
        // Copies the request's hash algorithm and digest unchanged. Echoes the nonce back as a
        // `BigInteger`, or leaves it out when the request had none.
        TSTInfo tstInfo = new TSTInfo (POLICY, imprint.getHashAlgorithm (), imprint.getHashedMessage (),
          serial, new Date (), (req.getNonce () == null) ? null : new BigInteger (req.getNonce ()));
        // `req.getCertReq ()` decides whether the reply carries the signer certificate.
        TSPTimeStampResp resp = new TSPTimeStampResp (key, cert, SHA256, RSA, signed, null, false,
          new PKIStatusInfo (PKIStatusInfo.Status.GRANTED, null), tstInfo, req.getCertReq ());
        reply (out, "200 OK", "application/timestamp-reply", Utils.toBytes (resp));
      } catch (Exception e) {
        // Errors in one exchange are logged and the loop goes on to the next connection.
        System.err.println ("TSA: " + e);
      }
    }
  }

  /**
   * Writes a minimal HTTP/1.1 response with ASCII headers; for a 5-byte body, the header reads
   * "Content-Length: 5".
   */
  static void reply (OutputStream out, String status, String type, byte[] body) throws IOException {
    out.write (("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
      + "\r\nConnection: close\r\n\r\n").getBytes (StandardCharsets.US_ASCII));
    out.write (body);
    out.flush ();
  }
}

package oracle.security.crypto.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1Boolean;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.X509ExtensionSet;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * A time stamp request.
 */
public class TSPTimeStampReq
  extends TSPMessage
{
  /**
   * Creates a new, empty <code>TSPTimeStampReq</code>.
   */
  public TSPTimeStampReq () {
    // Has no message imprint, so getEncoded throws until one is set.
    this (null, null, null, false, null);
  }

  /**
   * Creates a new <code>TSPTimeStampReq</code> object
   * which only holds a <code>MessageImprint</code> object.
   *
   * @param messageImprint the <code>MessageImprint</code>
   *        object which represents the data to be stamped.
   */
  public TSPTimeStampReq (MessageImprint messageImprint) {
    this (messageImprint, null, null, false, null);
  }

  /**
   * Creates a new <code>TSPTimeStampReq</code> object.
   *
   * @param messageImprint the <code>MessageImprint</code>
   *        object which represents the data to be stamped.
   * @param reqPolicy the <code>TSAPolicyID</code> object
   *        representing the policy under which the TSA
   *        should provide the service.
   * @param nonce the nonce value to distinguish stale response
   * @param certReq <code>true</code> to request the TSA to
   *        include its signing certificate in the response,
   *        <code>false</code> otherwise.
   * @param extensions the <code>X509ExtensionSet</code> to
   *        include in the request, if any.
   */
  public TSPTimeStampReq (MessageImprint messageImprint,
                          TSAPolicyID reqPolicy,
                          byte[] nonce,
                          boolean certReq,
                          X509ExtensionSet extensions) {
    this.messageImprint = messageImprint;
    this.reqPolicy = reqPolicy;
    // Copied so the caller's array cannot change the nonce. null means no nonce element in the
    // encoding.
    if (nonce != null) {
      this.nonce = nonce.clone ();
    }
    this.certReq = certReq;
    this.extensions = extensions;
  }

  /**
   * Creates a new <code>TSPTimeStampReq</code> object
   * from the byte-encoded <code>InputStream</code> specified.
   *
   * @param is the <code>InputStream</code> to read
   *        from.
   */
  public TSPTimeStampReq (InputStream is)
    throws IOException
  {
    // Parses a whole DER SEQUENCE; see TSPMessage.input.
    input (is);
  }

  /**
   * Returns the time stamp request version.
   *
   * @return the time stamp request version.
   */
  public int getVersion () {
    return this.version;
  }

  /**
   * Gets the <code>MessageImprint</code> object
   * this time stamp request contains.
   *
   * @return the <code>MessageImprint</code> object this time
   *         stamp request contains.
   */
  public MessageImprint getMessageImprint () {
    return messageImprint;
  }

  /**
   * Sets the <code>MessageImprint</code> object
   * this time stamp request contains.
   *
   * @param messageImprint the <code>MessageImprint</code>
   *        object which represents the data to be stamped.
   */
  public void setMessageImprint (MessageImprint messageImprint) {
    this.messageImprint = messageImprint;
    // Every setter clears the cached encoding so the next getEncoded rebuilds it.
    update ();
  }

  /**
   * Gets the <code>TSAPolicyID</code> object
   * this time stamp request contains.
   *
   * @return the <code>TSAPolicyID</code> object
   *         this time stamp request contains.
   */
  public TSAPolicyID getReqPolicy () {
    return reqPolicy;
  }
  
  /**
   * Sets the <code>TSAPolicyID</code> of this
   * time stamp request.
   *
   * @param reqPolicy the <code>TSAPolicyID</code>
   *        object representing the policy under
   *        which the TSA should provide the service.
   */
  public void setReqPolicy (TSAPolicyID reqPolicy) {
    this.reqPolicy = reqPolicy;
    update ();
  }

  /**
   * Gets the nonce value of this time stamp request.
   *
   * @return the nonce value of this time stamp request.
   */
  public byte[] getNonce () {
    return nonce;
  }

  /**
   * Sets the nonce value of this time stamp request.
   *
   * @param nonce the nonce value of this time stamp
   *        request.
   */
  public void setNonce (byte[] nonce) {
    // Copied so the caller's array cannot change the nonce.
    this.nonce = nonce.clone ();
    update ();
  }
  
  /**
   * Gets the certReq field of this time stamp request.
   *
   * @return the certReq field of this time stamp request.
   */
  public boolean getCertReq () {
    return certReq;
  }

  /**
   * Sets the certReq field of this time stamp request.
   *
   * @param certReq the certReq field of this time stamp
   *        request.
   */
  public void setCertReq (boolean certReq) {
    this.certReq = certReq;
    update ();
  }

  /**
   * Gets the extensions of this time stamp request.
   *
   * @return the extensions of this time stamp request.
   */
  public X509ExtensionSet getExtensions () {
    return extensions;
  }

  /**
   * Sets the extensions of this time stamp request.
   *
   * @param extensions the extensions of this time
   *        stamp request.
   */
  public void setExtensions (X509ExtensionSet extensions) {
    this.extensions = extensions;
    update ();
  }

  /**
   * Tests whether two <code>TSPTimeStampReq</code> are equal.
   *
   * @param obj the second <code>TSPTimeStampReq</code> to compare
   *        to this <code>TSPTimeStampReq</code>.
   *
   * @return <code>true</code> if the two <code>TSPTimeStampReq</code>
   *         instances are the same; <code>false</code> otherwise.
   */
  public boolean equals (Object obj) {
    if (this == obj) {
      return true;
    }
    
    if ((obj == null) || (obj.getClass () != this.getClass ())) {
      return false;
    }
    
    TSPTimeStampReq req = (TSPTimeStampReq)obj;
    // Equal only when the DER encodings match byte for byte. A parsed request compares by the
    // bytes it was read from.
    return Utils.areEqual (Utils.toBytes (this), Utils.toBytes (req));
  }

  /**
   * Returns a string representation of this <code>
   * TSPTimeStampReq</code>.
   *
   * @return a string representation of this <code>
   *         TSPTimeStampReq</code>.
   */
  public String toString () {
    StringBuffer str = new StringBuffer ();
    str.append ("version = ").append (version).append (", ");
    str.append ("messageImprint = ").append
      (messageImprint != null ? messageImprint.toString() : "null").
      append (", ");
    str.append ("reqPolicy = ").append
      (reqPolicy != null ? reqPolicy.toString() : "null").
      append (", ");
    str.append ("nonce = ").append
      (nonce != null ? Utils.toHexString (nonce) : "null").
      append (", ");
    str.append ("certReq = ").append (certReq).append (", ");
    str.append ("extensions = ").append
      (extensions != null ? extensions.toString() : "null");
    return str.toString ();
  }

  /**
   * Parses the DER-encoded <code>TSPTimeStampReq</code>
   * and contruct the java object.
   *
   * @param data the DER-encoded data for the generated
   *        time stamp request message.
   */
  protected void parseMessage (byte[] data)
    throws IOException
  {
    ASN1SequenceInputStream is =
      new ASN1SequenceInputStream (new UnsyncByteArrayInputStream (data));
    
    int intValue;
    // Only version 1 is accepted.
    if ((intValue = new ASN1Integer (is).intValue ()) != this.version) {
      throw new TSPFormatException ("Unsupported version: " + intValue);
    }
    
    // The imprint is the mandatory second element.
    messageImprint = new MessageImprint (is);
    
    // Optional elements are accepted in any order and dispatched by tag number: context [0] for
    // extensions, then the universal BOOLEAN (1), INTEGER (2) and OBJECT IDENTIFIER (6). A missing
    // certReq leaves the default false.
    while (is.available () > 0) {
      switch (is.getCurrentTag ()) {
      case 0:
        // implicitly tagged extensions, read as a SEQUENCE
        is.setCurrentTag (16);
        extensions = new X509ExtensionSet (is);
        break;
      case 1:
        certReq = new ASN1Boolean (is).getValue ();
        break;
      case 2:
        // Stored as BigInteger's two's-complement bytes, so a leading zero may appear: the value
        // 128 gives {0x00, 0x80}.
        nonce = new ASN1Integer (is).getValue ().toByteArray ();
        break;
      case 6:
        reqPolicy = new TSAPolicyID (is);
        break;
      default:
        // Any other tag rejects the whole request.
        throw new TSPFormatException ("Unrecognized field.");
      }
    }
    // Keeps the exact bytes received, so a parsed request re-encodes to its input rather than to a
    // rebuilt sequence.
    cache = data.clone ();
  }

  /**
   * Returns the DER-encoded data for the
   * <code>TSPTimeStampReq</code>.
   *
   * @return DER-encoded <code>TSPTimeStampReq</code>
   *         data.
   */
  protected byte[] getEncoded ()
    throws IOException
  {
    // Reused until a setter clears it.
    if (cache != null) {
      return cache;
    }
    
    ASN1Sequence theSeq = new ASN1Sequence ();
    // Elements are written in this order: version, messageImprint, reqPolicy, nonce, certReq,
    // extensions.
    theSeq.addElement (new ASN1Integer (this.version));
    if (messageImprint != null) {
      theSeq.addElement (messageImprint);
    } else {
      throw new TSPFormatException ("messageImprint field not set");
    }

    // Add optionals
    //
    if (reqPolicy != null) {
      theSeq.addElement (reqPolicy);
    }
    
    if (nonce != null) {
      // The nonce bytes are read as a signed big-endian integer: {0x01, 0x00} gives 256, and
      // {0x80} gives -128.
      theSeq.addElement (new ASN1Integer
                         (new BigInteger (nonce)));
    }
    
    // certReq is DEFAULT FALSE, so it is written only when true.
    if (certReq) {
      theSeq.addElement (new ASN1Boolean (certReq));
    }

    if (extensions != null) {
      // Implicit [0] tag, matching case 0 in parseMessage.
      theSeq.addElement (ASN1Utils.addImplicitTag (extensions, 0));
    }

    cache = Utils.toBytes (theSeq);

    return cache.clone ();
  }

  /**
   * Clears the cached information of this <code>
   * TSPTimeStampReq</code>.
   */
  private void update () {
    cache = null;
  }

  /**
   * the version field of the <code>TSPTimeStampReq</code>.
   */
  private final int version = 1;
  
  /**
   * the <code>MessageImprint</code> object to be
   * stamped with time.
   */
  private MessageImprint messageImprint;
  
  /**
   * the TSA policy that the stamped time
   * should obey.
   */
  private TSAPolicyID reqPolicy;

  /**
   * the nonce value to distinguish stale replies.
   */
  private byte[] nonce;
  
  /**
   * the certReq field of <code>TSPTimeStampReq</code>.
   */
  private boolean certReq = false;
  
  /**
   * additional X509 extensions for the
   * <code>TSPTimeStampReq</code>, if any.
   */
  private X509ExtensionSet extensions;

  /**
   * the cached information of this <code>
   * TSPTimeStampReq</code>.
   */
  private byte[] cache;
}

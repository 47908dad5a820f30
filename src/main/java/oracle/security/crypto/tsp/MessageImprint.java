package oracle.security.crypto.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.MessageDigest;
import oracle.security.crypto.util.Utils;

/**
 * This class represents a MessageImprint of a
 * TimeStampReq message.
 */

public class MessageImprint
  implements ASN1Object
{
  /**
   * Creates a new MessageImprint instance.
   *
   * @param hashAlgorithm message digest algorithm
   *        one wants to use.
   *
   * @param buffer the raw data or message digest.
   *
   * @param hash <code>true</code> if <code>buffer</code>
   *        holds raw data to be hashed;
   *        <code>false</code> if it already holds the
   *        message digest.
   *
   * @exception AlgorithmIdentifierException if
   *            <code>hashAlgorithm</code> can't
   *            be supported.
   */
  public MessageImprint (AlgorithmIdentifier hashAlgorithm,
                         byte[] buffer,
                         boolean hash)
    throws AlgorithmIdentifierException
  {
    // Must be set before getHash, which reads this field.
    this.hashAlgorithm = hashAlgorithm;

    // true: buffer is digested with hashAlgorithm. false: buffer is copied, so later changes to
    // the caller's array do not reach this object.
    if (hash) {
      this.hashedMessage = getHash (buffer);
    } else {
      this.hashedMessage = buffer.clone ();
    }
  }

  /**
   * Creates a new MessageImprint instance.
   *
   * @param is the <code>InputStream</code> to read
   *        from.
   */
  public MessageImprint (InputStream is)
    throws IOException
  {
    input (is);
  }

  /**
   * Outputs the contents of this MessageImprint
   * to a byte-encoded <code>OutputStream</code>.
   *
   * @param os the <code>OutputStream</code> to
   *        write to.
   */
  public void output (OutputStream os)
    throws IOException
  {
    toASN1Sequence ().output (os);
  }

  /**
   * Reads the contents of this MessageImprint
   * from a byte-encoded <code>InputStream</code>.
   *
   * @param is the <code>InputStream</code> to
   *        read from.
   */
  public void input (InputStream is)
    throws IOException
  {
    ASN1Sequence seq = new ASN1Sequence (is);
    // Exactly two elements: the algorithm identifier and the digest as an OCTET STRING.
    if (seq.size () != 2) {
      throw new TSPFormatException ("Invalid format for" +
                                    " messageImprint field");
    }
    // An element of another type fails on the cast.
    hashAlgorithm = new AlgorithmIdentifier (
                      (ASN1Sequence)seq.elementAt (0));
    hashedMessage = ((ASN1OctetString)seq.elementAt (1)).getValue ();
    update ();
  }

  /**
   * Returns length in bytes of the data this MessageImprint
   * contains.
   *
   * @return the length in bytes of this data, <code>-1</code>
   *         if unable to determine.
   */
  public int length () {
    try {
      // Length of the DER encoding; -1 when either field is unset.
      return toASN1Sequence ().length ();
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Returns the hash algorithm
   * associated with the MessageImprint.
   *
   * @return hash algorithm of the MessageImprint.
   */
  public AlgorithmIdentifier getHashAlgorithm () {
    return hashAlgorithm;
  }

  /**
   * Returns the message digest associated with
   * the MessageImprint.
   *
   * @return a new message digest associated with
   *         the MessageImprint.
   */
  public byte[] getHashedMessage () {
    // Returns a copy so callers cannot alter the stored digest.
    return hashedMessage.clone ();
  }
  
  /**
   * Tests whether two MessageImprints are equal.
   *
   * @param obj the second MessageImprint to compare
   *        to this MessageImprint.
   *
   * @return <code>true</code> if two MessageImprints
   *         are equal; <code>false</code> otherwise.
   */
  public boolean equals (Object obj) {
    if (this == obj) {
      return true;
    }
    
    if ((obj == null) || (obj.getClass () != this.getClass ())) {
      return false;
    }
    
    MessageImprint imp = (MessageImprint)obj;
    // Equal only when the DER encodings match byte for byte, so both the algorithm parameters and
    // the digest must agree.
    return Utils.areEqual (Utils.toBytes (this), Utils.toBytes (imp));
  }

  /**
   * Returns a hash code that agrees with equals.
   *
   * @return the hash code of the DER encoding.
   */
  public int hashCode () {
    return Arrays.hashCode (Utils.toBytes (this));
  }
  
  /**
   * Returns a string representation of this MessageImprint.
   *
   * @return a string representing this MessageImprint.
   */
  public String toString () {
    StringBuffer result = new StringBuffer ();

    result.append ("{ ");
    result.append ("hashAlgorithm = ");
    result.append (hashAlgorithm);
    result.append (", ");
    result.append ("hashedMessage = ");
    result.append (Utils.toHexString (hashedMessage));
    result.append (" }");
    
    return result.toString ();
  }

  /**
   * Converts this MessageImprint to an ASN1Sequence
   * object.
   *
   * @return an ASN1Sequence object representing this
   *         MessageImprint.
   *
   * @exception IOException if one of the fields in this
   *            MessageImprint is not set.
   */
  private ASN1Sequence toASN1Sequence ()
    throws IOException
  {
    // Built once and reused by output, length and equals.
    if (cache != null) {
      return cache;
    }

    ASN1Sequence theSeq = new ASN1Sequence ();
    // Both fields are required. Nothing is cached when one is missing, so a later call tries
    // again.
    if (hashAlgorithm != null) {
      theSeq.addElement (hashAlgorithm);
      if (hashedMessage != null) {
        theSeq.addElement (new ASN1OctetString (hashedMessage));
      } else {
        throw new TSPFormatException ("hashedMessage " +
                                      "field not set");
      }
    } else {
      throw new TSPFormatException ("hashAlgorithm " +
                                    "field not set");
    }

    cache = theSeq;
    
    return cache;
  }

  private byte[] getHash (byte[] buffer)
    throws AlgorithmIdentifierException
  {
    // Throws AlgorithmIdentifierException when no digest exists for the algorithm.
    MessageDigest messageDigest = MessageDigest.getInstance
      (hashAlgorithm);
    return messageDigest.computeDigest (buffer);
  }

  /**
   * Clears the cached information of this
   * MessageImprint.
   */
  private void update () {
    cache = null;
  }

  /**
   * the hash algorithm identifier.
   */
  private AlgorithmIdentifier hashAlgorithm;

  /**
   * the hashed message.
   */
  private byte[] hashedMessage;

  /**
   * the cached information of this MessageImprint.
   */
  private ASN1Sequence cache;
}

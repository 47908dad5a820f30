// Stand-in for the toolkit's MessageDigest; hands on to the JDK's MessageDigest.
package oracle.security.crypto.core;

import java.security.NoSuchAlgorithmException;

public class MessageDigest
{
  private final java.security.MessageDigest md;

  private MessageDigest (java.security.MessageDigest md) {
    this.md = md;
  }

  /** The JDK's digest for the algorithm's object identifier. */
  public static MessageDigest getInstance (AlgorithmIdentifier alg)
    throws AlgorithmIdentifierException
  {
    try {
      return new MessageDigest (java.security.MessageDigest.getInstance (
        alg.alg.getAlgorithm ().getId ()));
    } catch (NoSuchAlgorithmException e) {
      throw new AlgorithmIdentifierException ("Unsupported digest algorithm: " + alg);
    }
  }

  public byte[] computeDigest (byte[] data) {
    return md.digest (data);
  }

  public int getDigestLength () {
    return md.getDigestLength ();
  }
}

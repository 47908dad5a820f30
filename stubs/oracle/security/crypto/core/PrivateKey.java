// Stand-in for the toolkit's PrivateKey; holds a JDK private key.
package oracle.security.crypto.core;

public class PrivateKey
{
  private final java.security.PrivateKey key;

  public PrivateKey (java.security.PrivateKey key) {
    this.key = key;
  }

  /** The JDK key, for the signer of the cms package. */
  public java.security.PrivateKey getKey () {
    return key;
  }
}

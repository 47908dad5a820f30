// Stand-in for the toolkit's InvalidKeyException: the key can't be used.
package oracle.security.crypto.core;

public class InvalidKeyException
  extends Exception
{
  public InvalidKeyException (String message) {
    super (message);
  }
}

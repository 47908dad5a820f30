// Stand-in for the toolkit's SignatureException: the signature can't be made.
package oracle.security.crypto.core;

public class SignatureException
  extends Exception
{
  public SignatureException (String message) {
    super (message);
  }
}

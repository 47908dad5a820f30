// Stand-in for the toolkit's AuthenticationException: the signature does not verify.
package oracle.security.crypto.core;

public class AuthenticationException
  extends Exception
{
  public AuthenticationException (String message) {
    super (message);
  }
}

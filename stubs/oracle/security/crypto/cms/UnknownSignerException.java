// Stand-in for the toolkit's UnknownSignerException: the certificate signed nothing here.
package oracle.security.crypto.cms;

public class UnknownSignerException
  extends Exception
{
  public UnknownSignerException (String message) {
    super (message);
  }
}

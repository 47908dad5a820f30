// Stand-in for the toolkit's AlgorithmIdentifierException: the algorithm is not supported.
package oracle.security.crypto.core;

public class AlgorithmIdentifierException
  extends Exception
{
  public AlgorithmIdentifierException (String message) {
    super (message);
  }
}

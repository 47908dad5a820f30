package oracle.security.crypto.tsp;

import java.io.IOException;

/**
 * Thrown when the timestamp entity encountered
 * is invalid.
 */

public class TSPFormatException
  extends IOException
{
  /**
   * Creates a new TSPFormatException.
   */
  public TSPFormatException () {
    super ();
  }

  /**
   * Creates a new TSPFormatException.
   *
   * @param message the error message.
   */
  public TSPFormatException (String message) {
    // An IOException, so it can be thrown from input and output methods that declare only
    // IOException.
    super (message);
  }

  /**
   * Creates a new TSPFormatException.
   *
   * @param ex the exception.
   */
  public TSPFormatException (Exception ex) {
    // The message is the wrapped exception's toString. The wrapped exception is not set as the
    // cause.
    super (ex.toString ());
    exception = ex;
  }

  /**
   * Returns the exception associated with
   * this TSPFormatException.
   *
   * @return the exception associated with
   *         this TSPFormatException.
   */
  public Exception getException () {
    // Never null: returns this when nothing was wrapped.
    return (exception != null) ? exception : this;
  }

  /**
   * the exception associated with this
   * TSPFormatException.
   */
  private Exception exception;
}

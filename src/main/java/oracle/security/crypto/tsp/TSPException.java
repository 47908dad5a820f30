package oracle.security.crypto.tsp;

/**
 * Thrown when the Timestamping server couldn't
 * provide the service request.
 */

public class TSPException
  extends RuntimeException
{
  /**
   * Creates a new TSPException.
   */
  public TSPException () {
    super ();
  }

  /**
   * Creates a new TSPException.
   *
   * @param message the error message.
   */
  public TSPException (String message) {
    super (message);
  }
  

  /**
   * Creates a new TSPException.
   *
   * @param ex the exception.
   */
  public TSPException (Exception ex) {
    // The message is the wrapped exception's toString. The wrapped exception is not set as the
    // cause and is kept only in the field.
    super (ex.toString ());
    exception = ex;
  }

  /**
   * Returns the exception associated with
   * this TSPException.
   *
   * @return the exception associated with
   *         this TSPException.
   */
  public Exception getException () {
    // Never null: returns this when nothing was wrapped.
    return (exception != null) ? exception : this;
  }

  /**
   * the exception associated with this
   * TSPException.
   */
  private Exception exception;
}

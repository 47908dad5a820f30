package oracle.security.crypto.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.util.Streamable;
import oracle.security.crypto.util.Utils;

/**
 * Base class for all Timestamp messages.
 */

public abstract class TSPMessage
  implements Streamable
{
  /**
   * Reads the contents of this message
   * from a byte-encoded <code>InputStream</code>.
   *
   * @param is the <code>InputStream</code> to
   *        read from.
   */
  public void input (InputStream is)
    throws IOException
  {
    // Reads one complete SEQUENCE and re-encodes it, so subclasses parse from a byte array. The
    // stream is left just after that sequence.
    parseMessage (Utils.toBytes (new ASN1Sequence (is)));
  }


  /**
   * Outputs the contents of this message
   * to a byte-encoded <code>OutputStream</code>.
   *
   * @param os the <code>OutputStream</code> to
   *        write to.
   */
  public void output (OutputStream os)
    throws IOException
  {
    // Goes through getEncoded, so any encoding cached by the subclass is written.
    os.write (this.getEncoded ());
  }

  /**
   * Returns length in bytes of the data this
   * message contains.
   *
   * @return the length in bytes of this data,
   *         <code>-1</code> if unable to
   *         determine.
   */
  public int length () {
    try {
      // -1 when encoding fails, for example when a required field is unset.
      return getEncoded ().length;
    } catch (IOException ioe) {
      return -1;
    }
  }

  /**
   * Gets the <code>MessageImprint</code> object from
   * the message.
   *
   * @return the <code>MessageImprint</code> object
   */
  public abstract MessageImprint getMessageImprint ();
  
  /**
   * Parses the DER-encoded message and contruct the java
   * object.
   *
   * @param data the DER-encoded data for the generated message.
   */
  protected abstract void parseMessage (byte[] data)
    throws IOException;

  /**
   * Returns the DER-encoded data for the message.
   *
   * @return DER-encoded data.
   */
  protected abstract byte[] getEncoded ()
    throws IOException;
}

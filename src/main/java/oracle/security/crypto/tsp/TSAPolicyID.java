package oracle.security.crypto.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.util.Utils;

/**
 * Wraps a single ASN.1 object identifier. It is encoded as a bare OID with no enclosing SEQUENCE.
 */
public class TSAPolicyID
  implements ASN1Object
{
  public TSAPolicyID (InputStream is)
    throws IOException
  {
    input (is);
  }

  /**
   * The value is stored as given. With null, output and toString throw and length returns -1.
   */
  public TSAPolicyID (ASN1ObjectID value)
    throws IOException
  {
    this.id = value;
  }
  
  /**
   * Outputs the contents of this TSAPolicyID
   * to a byte-encoded <code>OutputStream</code>.
   *
   * @param os the <code>OutputStream</code> to
   *        write to.
   */
  public void output (OutputStream os)
    throws IOException
  {
    this.id.output (os);
  }

  /**
   * Reads the contents of this TSAPolicyID
   * from a byte-encoded <code>InputStream</code>.
   *
   * @param is the <code>InputStream</code> to
   *        read from.
   */
  public void input (InputStream is)
    throws IOException
  {
    // Consumes exactly one OID from the stream.
    this.id = new ASN1ObjectID (is);
  }

  /**
   * Returns length in bytes of the data this
   * TSAPolicyID contains.
   *
   * @return the length in bytes of this data,
   *         <code>-1</code> if unable to
   *         determine.
   */
  public int length () {
    try {
      return id.length ();
    } catch (Exception e) {
      return -1;
    }
  }
  
  /**
   * Returns the ASN1ObjectID represented
   * by this TSAPolicyID.
   *
   * @return the ASN1ObjectID represented
   *         by this TSAPolicyID.
   */
  public ASN1ObjectID getID () {
    return id;
  }
  
  /**
   * Tests two TSAPolicyIDs are equal.
   *
   * @param obj the second TSAPolicyID to compare
   *        to this TSAPolicyID.
   *
   * @return <code>true</code> if two TSAPolicyIDs
   *         are equal; <code>false</code> otherwise.
   */
  public boolean equals (Object obj) {
    if (this == obj) {
      return true;
    }
    
    if ((obj == null) || (obj.getClass () != this.getClass ())) {
      return false;
    }
    
    TSAPolicyID tsa = (TSAPolicyID)obj;
    // Compared by DER encoding.
    return Utils.areEqual (Utils.toBytes (this), Utils.toBytes (tsa));
  }
  
  /**
   * Returns a string representation of this
   * TSAPolicyID.
   *
   * @return a string representing this TSAPolicyID.
   */
  public String toString () {
    return this.id.toString ();
  }

  private ASN1ObjectID id;
}

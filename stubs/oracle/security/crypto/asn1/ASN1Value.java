// Stand-in helper: one ASN.1 value held as a BouncyCastle primitive, written back as it was read.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Primitive;

class ASN1Value
  implements ASN1Object
{
  ASN1Primitive value;

  ASN1Value (ASN1Primitive value) {
    this.value = value;
  }

  public void input (InputStream is) throws IOException {
    value = ASN1Utils.read (is, ASN1Primitive.class);
  }

  public void output (OutputStream os) throws IOException {
    os.write (value.getEncoded ());
  }
}

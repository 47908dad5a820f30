// Stand-in for the toolkit's Streamable interface: a value that reads and writes its own encoding.
package oracle.security.crypto.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Streamable
{
  void input (InputStream is) throws IOException;

  void output (OutputStream os) throws IOException;

  int length ();
}

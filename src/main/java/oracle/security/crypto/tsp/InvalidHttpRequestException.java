/*
 * IOException subtype thrown when an incoming timestamp HTTP request has an unsupported method or
 * content type.
 */
package oracle.security.crypto.tsp;

import java.io.IOException;

class InvalidHttpRequestException
  extends IOException
{
  InvalidHttpRequestException () {
    super ();
  }
  
  InvalidHttpRequestException (String message) {
    super (message);
  }
}

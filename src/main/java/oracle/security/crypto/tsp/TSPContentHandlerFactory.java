package oracle.security.crypto.tsp;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

/**
 * This class returns a <code>ContentHandler</code> for the
 * timestamp query and timestamp reply mime types.
 */
public class TSPContentHandlerFactory implements ContentHandlerFactory {
  public TSPContentHandlerFactory () {
    super ();
  }

  /**
   * Mime types are matched exactly and case-sensitively. Any other type gives null, so this
   * factory supplies no handler for it.
   */
  public ContentHandler createContentHandler (String mimetype) {
    if (mimetype.equals ("application/timestamp-query")) {
      return new TSPRequestContentHandler ();
    } else if (mimetype.equals ("application/timestamp-reply")) {
      return new TSPResponseContentHandler ();
    } else {
      return null;
    }
  }

  /**
   * The <code>ContentHandler</code> for mime type as
   * follows.
   *
   * <pre>
   * application/timestamp-query
   * </pre>
   */
  static class TSPRequestContentHandler extends ContentHandler {
    public Object getContent (URLConnection urlc) throws IOException {
      // Parses the body straight from the connection's input stream.
      return new TSPTimeStampReq (urlc.getInputStream ());
    }
  }

  /**
   * The <code>ContentHandler</code> for mime type as
   * follows.
   * <pre>
   * application/timestamp-reply
   * </pre>
   */
  static class TSPResponseContentHandler extends ContentHandler {
    public Object getContent (URLConnection urlc) throws IOException {
      return new TSPTimeStampResp (urlc.getInputStream ());
    }
  }
}

package oracle.security.crypto.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownServiceException;

import oracle.security.crypto.util.Utils;

/**
 * The class represents a TSP request
 * based on HTTP transport protocol.
 */

public class HttpTSPRequest
{
  /**
   * Creates a new <code>HttpTSPRequest</code> object.
   *
   * @param request the <code>TSPTimeStampReq</code>
   *        this new request represents.
   *
   * @param url the <code>URL</code> at which the TSA
   *        resides.
   */
  public HttpTSPRequest (TSPTimeStampReq request,
                         URL url) {
    // Only stores the references; nothing is sent until getResponse() is called.
    this.url = url;
    this.request = request;
  }

  /**
   * Creates a new <code>HttpTSPRequest</code> object
   * using an existing HTTP input stream.
   *
   * @param is the <code>InputStream</code> to read from.
   *
   * @exception IOException if there is any possible I/O
   *            errors or the stream format is not what
   *            expected.
   */
  public HttpTSPRequest (InputStream is)
    throws IOException
  {
    // The first line is the HTTP request line. At end of stream readLine returns whatever was
    // read, possibly "".
    String line = readLine (is);

    // Only POST is accepted; any other method, or a line too short to match, is rejected.
    if (line.startsWith ("POST /")) {
      // It's a HTTP POST method.
      boolean foundContentType = false;
      // Headers are read up to the empty line that ends the HTTP header block, so the stream is
      // left at the first body byte. An empty result at end of stream also ends the loop.
      while (!line.equals ("")) {
        line = readLine (is);
        // The header name is matched case-insensitively. The value is taken at a fixed offset of
        // 14 characters, which assumes exactly one space after the colon.
        if (line.toLowerCase ().startsWith ("content-type")) {
          String type = line.substring ("content-type: ".length ());
          if (!type.equalsIgnoreCase ("application/timestamp-query")) {
            throw new InvalidHttpRequestException
              ("Expected content type 'application/timestamp-query',"
               + " got '" + type + "'");
          }
          foundContentType = true;
        }
      }
      
      // A POST without this header is rejected even if the body would parse.
      if (!foundContentType) {
        throw new InvalidHttpRequestException ("Content-Type missing");
      }
      
      // Read the content
      this.request = new TSPTimeStampReq (is);
    } else {
      throw new InvalidHttpRequestException
        ("HTTP request method not supported");
    }
  }

  /**
   * Sends the specified timestamp request to a TSA identified
   * by the URL that the connection object is connected to,
   * and returns the response sent by the TSA.
   *
   * @param request the request to be sent to the TSA.
   *
   * @param connection the <code>HttpURLConnection</code>
   *        object which defines the connection over which
   *        the request and response are transmitted.
   *
   * @return a <code>TSPTimeStampResp</code> which represents
   *         a timestamp response sent by the TSA in reaction
   *         to the request.
   *
   * @exception IOException if the TSA fails to reply or if
   *            there is any unexpected I/O errors.
   */
  public static TSPTimeStampResp getResponse
    (TSPTimeStampReq request,
     HttpURLConnection connection)
    throws IOException
  {
    // Must run first: the content type read below comes from the TSA's response, which exists only
    // after the request is sent.
    sendRequest (request, connection);
    
    // A reply of any other content type gives null rather than an exception.
    if (connection.getContentType ().equalsIgnoreCase
        ("application/timestamp-reply")) {
      // What getContent returns depends on the ContentHandler in effect for the type: a raw stream
      // is parsed here, while an already parsed response is returned as is.
      Object obj = connection.getContent ();
      if (obj instanceof InputStream) {
        return new TSPTimeStampResp ((InputStream)obj);
      } else if (obj instanceof TSPTimeStampResp) {
        return (TSPTimeStampResp)obj;
      } else {
        throw new UnknownServiceException ("TSPTimeStampResp expected");
      }
    } else {
      return null;
    }
  }

  /**
   * Sends this request to a TSA identified by the URL
   * that this object is constructed with, and returns
   * the response sent by the TSA.
   *
   * @return a <code>TSPTimeStampResp</code> which represents
   *         a timestamp response sent by the TSA in reaction
   *         to the request.
   *
   * @exception IOException if the TSA fails to reply or if
   *            there is any unexpected I/O errors.
   */
  public TSPTimeStampResp getResponse ()
    throws IOException
  {
    // The cast fails with ClassCastException unless the URL opens an HTTP connection.
    HttpURLConnection connection = (HttpURLConnection)url.openConnection ();
    
    sendRequest (request, connection);
        
    if (connection.getContentType ().equalsIgnoreCase
        ("application/timestamp-reply")) {
      // Requires getContent to return a parsed TSPTimeStampResp, as TSPContentHandlerFactory's
      // handler does; a raw stream is not wrapped here.
      return (TSPTimeStampResp)connection.getContent ();
    } else {
      return null;
    }
  }

  /**
   * Returns the request this object holds.
   *
   * @return the <code>TSPTimeStampReq</code> held in this http request.
   */
  public TSPTimeStampReq getRequest () {
    return request;
  }

  /**
   * Sends <code>TSPTimeStampReq</code> request to the IP
   * and port that <code>HttpURLConnection</code> connects to.
   *
   * @param req the <code>TSPTimeStampReq</code> one wanted to
   *            send.
   *
   * @param connection the <code>HttpURLConnection</code> which
   *        identifies the destination to send the request to.
   *
   * @exception IOException if there is any I/O errors or invalid
   *            format in request content.
   */
  private static void sendRequest (TSPTimeStampReq req,
                                   HttpURLConnection connection)
    throws IOException
  {
    // Output must be enabled before getOutputStream is called. Caching is off so every request
    // reaches the TSA.
    connection.setDoOutput (true);
    connection.setDoInput (true);
    connection.setUseCaches (false);
    connection.setRequestMethod ("POST");
    connection.setRequestProperty ("Content-Type",
                                   "application/timestamp-query");
    // Must equal the number of bytes written below, which come from the same DER encoding.
    connection.setRequestProperty ("Content-Length",
                                   String.valueOf (req.length ()));

    // Write the entire content to the output stream and
    // close it.
    OutputStream os = connection.getOutputStream ();
    os.write (Utils.toBytes (req));
    os.flush ();
    // Closing the stream ends the request body.
    os.close ();
    
    // Opening the input stream completes the exchange.
    connection.getInputStream ();
  }

  /**
   * Reads characters into a String from the input stream
   * until '\r\n' is encountered.
   *
   * @param is the <code>InputStream</code> to read from.
   *
   * @return a <code>String</code> which contains the read
   *         characters, not including '\r' and '\n'.
   *
   * @exception IOException if there is any I/O errors.
   */
  private String readLine (InputStream is)
    throws IOException
  {
    // Reads one byte at a time so that nothing past the CRLF is consumed; the caller parses the
    // body from the next byte. Each byte is decoded with the platform default charset.
    byte[] c = new byte[1];
    String line = new String ();
    
    while (is.read (c) != -1) {
      line = line + new String (c);
      if (line.endsWith ("\r\n")) {
        // Only CRLF ends a line; a bare LF stays in the text.
        return line.substring (0, line.length () - "\r\n".length ());
      }
    }
    
    // End of stream without CRLF returns the partial line, or "" if nothing was read.
    return line;
  }
    
  /**
   * the TSP request instance.
   */
  private TSPTimeStampReq request;

  /**
   * the URL at which the TSA resides.
   */
  private URL url;
}

/*
 * Wraps an HTTP result as one of bytes, a string or a stream, chosen by the constructor used,
 * together with the response headers. Each payload getter checks the recorded format, so reading
 * the wrong kind throws instead of returning null. The content type is resolved once, at
 * construction, from the headers.
 */
package com.welvavia.feedlyremotelib;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class RemoteResponse {
  private final RemoteRequest.EOutputFormat fOutputFormat;
  private final byte[] fBytes;
  private final InputStream fStream;
  private final String fString;
  private final Map<String, List<String>> fHeaders;
  private final String fContentType;

  /**
   * headers must be non-null in every constructor, since the Content-Type lookup calls get on it
   * straight away.
   */
  public RemoteResponse(byte[] bytes, Map<String, List<String>> headers) {
    fOutputFormat = RemoteRequest.EOutputFormat.BYTES;
    fBytes = bytes;
    fStream = null;
    fString = null;
    fHeaders = headers;
    fContentType = header(headers, "Content-Type");
  }

  public RemoteResponse(String content, Map<String, List<String>> headers) {
    fOutputFormat = RemoteRequest.EOutputFormat.STRING;
    fBytes = null;
    fStream = null;
    fString = content;
    fHeaders = headers;
    fContentType = header(headers, "Content-Type");
  }

  public RemoteResponse(InputStream content, Map<String, List<String>> headers) {
    fOutputFormat = RemoteRequest.EOutputFormat.STREAM;
    fBytes = null;
    fStream = content;
    fString = null;
    fHeaders = headers;
    fContentType = header(headers, "Content-Type");
  }

  public String getContentType() {
    return fContentType;
  }

  public byte[] getBytes() {
    if (fOutputFormat != RemoteRequest.EOutputFormat.BYTES) {
      throw new IllegalStateException();
    }
    return fBytes;
  }

  public String getString() {
    if (fOutputFormat != RemoteRequest.EOutputFormat.STRING) {
      throw new IllegalStateException();
    }
    return fString;
  }

  public InputStream getStream() {
    if (fOutputFormat != RemoteRequest.EOutputFormat.STREAM) {
      throw new IllegalStateException();
    }
    return fStream;
  }

  public Map<String, List<String>> getHeaders() {
    return fHeaders;
  }

  public String getFirstHeader(String name) {
    return header(fHeaders, name);
  }

  /**
   * Returns the first value for the exact key given, or null when the key is absent or maps to an
   * empty list.
   */
  private static String header(Map<String, List<String>> headers, String header) {
    List<String> vals = headers.get(header);
    return vals != null && !vals.isEmpty() ? vals.get(0) : null;
  }
}

/*
 * Immutable result of a remote call that holds one payload form (string, bytes or stream), chosen
 * by which constructor runs, together with the reply headers. Each constructor records the
 * matching EOutputFormat and nulls the other two payload fields. Each payload getter throws
 * IllegalStateException unless its format was the one recorded. The first Content-Type value is
 * read once, at construction.
 */
package com.welvavia.feedly.widget;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import com.welvavia.feedly.widget.RemoteRequest.EOutputFormat;

public class RemoteResponse {
  private final String fString;
  private final byte[] fBytes;
  private final InputStream fStream;
  /**
   * Fixed by the constructor that ran; the payload getters compare against it before returning.
   */
  private final EOutputFormat fOutputFormat;
  private final Map<String, List<String>> fHeaders;
  private final String fContentType;

  /**
   * The headers map must not be null, because header() calls get on it during construction.
   */
  public RemoteResponse(final byte[] bytes, Map<String, List<String>> headers) {
    fOutputFormat = EOutputFormat.BYTES;
    fBytes = bytes;
    fStream = null;
    fString = null;
    fHeaders = headers;
    fContentType = header(headers, "Content-Type");
  }

  public RemoteResponse(final String string, Map<String, List<String>> headers) {
    fOutputFormat = EOutputFormat.STRING;
    fBytes = null;
    fStream = null;
    fString = string;
    fHeaders = headers;
    fContentType = header(headers, "Content-Type");
  }

  public RemoteResponse(final InputStream stream, Map<String, List<String>> headers) {
    fOutputFormat = EOutputFormat.STREAM;
    fBytes = null;
    fStream = stream;
    fString = null;
    fHeaders = headers;
    fContentType = header(headers, "Content-Type");
  }

  public String getContentType() {
    return fContentType;
  }

  public byte[] getBytes() {
    if (fOutputFormat != EOutputFormat.BYTES) {
      throw new IllegalStateException();
    }
    return fBytes;
  }

  public String getString() {
    if (fOutputFormat != EOutputFormat.STRING) {
      throw new IllegalStateException();
    }
    return fString;
  }

  public InputStream getStream() {
    if (fOutputFormat != EOutputFormat.STREAM) {
      throw new IllegalStateException();
    }
    return fStream;
  }

  public Map<String, List<String>> getHeaders() {
    return fHeaders;
  }

  public String getFirstHeader(final String name) {
    return header(fHeaders, name);
  }

  /**
   * Returns the first value listed under the exact key, or null when the key is missing or its
   * list is empty; any further values under that key are ignored.
   */
  private static String header(final Map<String, List<String>> headers, final String name) {
    String result = null;
    List<String> list = headers.get(name);
    if (list != null && !list.isEmpty()) {
      result = list.get(0);
    }
    return result;
  }
}

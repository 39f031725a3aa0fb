/*
 * Describes one HTTP request for HttpUtil.doRequest: the method, URL, optional body and headers,
 * timeouts, user agent, session and whether authentication is needed. It also names the form the
 * response should take, which decides the RemoteResponse getter the caller may use. For example,
 * ImageDownloader asks for BYTES and then calls getBytes.
 */
package com.welvavia.feedlyremotelib;

import java.util.Map;

public class RemoteRequest {
  public enum EMethod {
    GET, PUT, POST
  }

  public enum EOutputFormat {
    STRING, BYTES, STREAM
  }
  private EMethod fMethod;
  private SessionInfo fSession;
  private boolean fAuthRequired;
  private String fUrl;
  private String fData;
  /**
   * Must match the getter used on the response, because RemoteResponse throws
   * IllegalStateException for any other getter.
   */
  private EOutputFormat fOutputFormat;
  private Map<String, String> fHeaders;
  /**
   * Both timeouts start at 0 unless set.
   */
  private int fConnectTimeout;
  private int fReadTimeout;
  private String fUserAgent;

  /**
   * Leaves the method and output format null, so callers must set them afterwards, as
   * ImageDownloader does.
   */
  public RemoteRequest() {
    super();
  }

  public RemoteRequest(String url, EMethod method, EOutputFormat format) {
    fUrl = url;
    fMethod = method;
    fOutputFormat = format;
  }

  public EMethod getMethod() {
    return fMethod;
  }

  public void setMethod(EMethod method) {
    fMethod = method;
  }

  public SessionInfo getSession() {
    return fSession;
  }

  public void setSession(SessionInfo session) {
    fSession = session;
  }

  public boolean getAuthRequired() {
    return fAuthRequired;
  }

  public void setAuthRequired(boolean authRequired) {
    fAuthRequired = authRequired;
  }

  public String getUrl() {
    return fUrl;
  }

  public void setUrl(String url) {
    fUrl = url;
  }

  public String getData() {
    return fData;
  }

  public void setData(String data) {
    fData = data;
  }

  public EOutputFormat getOutputFormat() {
    return fOutputFormat;
  }

  public void setOutputFormat(EOutputFormat outputFormat) {
    fOutputFormat = outputFormat;
  }

  public Map<String, String> getHeaders() {
    return fHeaders;
  }

  public void setHeaders(Map<String, String> headers) {
    fHeaders = headers;
  }

  public int getConnectTimeout() {
    return fConnectTimeout;
  }

  public void setConnectTimeout(int connectTimeout) {
    fConnectTimeout = connectTimeout;
  }

  public int getReadTimeout() {
    return fReadTimeout;
  }

  public void setReadTimeout(int readTimeout) {
    fReadTimeout = readTimeout;
  }

  public String getUserAgent() {
    return fUserAgent;
  }

  public void setUserAgent(String userAgent) {
    fUserAgent = userAgent;
  }

}

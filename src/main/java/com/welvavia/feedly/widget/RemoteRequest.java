/*
 * Mutable description of one remote call: URL, method, optional body data, headers, user agent,
 * session, auth flag, two timeouts and the output format wanted for the reply. Values are only
 * stored here, and nothing is checked or defaulted beyond Java's own field defaults.
 */
package com.welvavia.feedly.widget;

import java.util.Map;

public class RemoteRequest {
  /**
   * Matches the three RemoteResponse constructors: each one records one of these values, and only
   * the getter for that format returns without throwing.
   */
  public enum EOutputFormat {
    STRING, BYTES, STREAM
  };

  public enum EMethod {
    GET, PUT, POST
  };

  private EMethod fMethod;
  private SessionInfo fSession;
  private boolean fAuthRequired;
  private String fUrl;
  private String fData;
  private String fUserAgent;
  private EOutputFormat fOutputFormat;
  /**
   * The setter stores the caller's map reference, so later changes to that map show through this
   * request.
   */
  private Map<String, String> fHeaders;
  private int fConnectTimeout;
  private int fReadTimeout;

  /**
   * Leaves every field at its Java default: null references, a false auth flag and 0 for both
   * timeouts.
   */
  public RemoteRequest() {
  }

  /**
   * Sets only the URL, method and output format; session, data, headers, user agent, auth flag and
   * timeouts keep their defaults until their setters run.
   */
  public RemoteRequest(final String url, final EMethod method,
      final EOutputFormat outputFormat) {
    fUrl = url;
    fMethod = method;
    fOutputFormat = outputFormat;
  }

  public EMethod getMethod() {
    return fMethod;
  }

  public void setMethod(EMethod pMethod) {
    fMethod = pMethod;
  }

  public SessionInfo getSession() {
    return fSession;
  }

  public void setSession(SessionInfo pSession) {
    fSession = pSession;
  }

  public boolean getAuthRequired() {
    return fAuthRequired;
  }

  public void setAuthRequired(boolean pAuthRequired) {
    fAuthRequired = pAuthRequired;
  }

  public String getUrl() {
    return fUrl;
  }

  public void setUrl(String pUrl) {
    fUrl = pUrl;
  }

  public String getData() {
    return fData;
  }

  public void setData(String pData) {
    fData = pData;
  }

  public EOutputFormat getOutputFormat() {
    return fOutputFormat;
  }

  public void setOutputFormat(EOutputFormat pOutputFormat) {
    fOutputFormat = pOutputFormat;
  }

  public Map<String, String> getHeaders() {
    return fHeaders;
  }

  public void setHeaders(Map<String, String> pHeaders) {
    fHeaders = pHeaders;
  }

  public int getConnectTimeout() {
    return fConnectTimeout;
  }

  public void setConnectTimeout(int pConnectTimeout) {
    fConnectTimeout = pConnectTimeout;
  }

  public int getReadTimeout() {
    return fReadTimeout;
  }

  public void setReadTimeout(int pReadTimeout) {
    fReadTimeout = pReadTimeout;
  }

  public String getUserAgent() {
    return fUserAgent;
  }

  public void setUserAgent(String pUserAgent) {
    fUserAgent = pUserAgent;
  }
}

package com.welvavia.feedlyremotelib;

/**
 * An exception when something has gone wrong with the HTTP request such as an invalid
 * response code from the service.
 */
public class HttpException extends Exception {

    /**
     * This is the server's HTTP status. doRequest checks it for 401 to decide on a token refresh.
     */
    private final int fStatusCode;

    /**
     * @param statusCode status code of the failed request
     * @param msg        error message
     */
    public HttpException(int statusCode, String msg) {
        // The message starts with the code, for example "404: ...".
        super(statusCode + ": " + msg);
        fStatusCode = statusCode;
    }

    public int getStatusCode() {
        return fStatusCode;
    }
}

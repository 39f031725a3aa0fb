/*
 * Checked exception that carries an HTTP status code and prefixes the message with it, so 404 with
 * "Not Found" reads "404: Not Found".
 */
package com.welvavia.feedly.widget;

public class HttpException extends Exception {
    private final int fStatusCode;

    public HttpException(int statusCode, String message) {
        super(statusCode + ": " + message);
        fStatusCode = statusCode;
    }

    public int getStatusCode() {
        return fStatusCode;
    }
}

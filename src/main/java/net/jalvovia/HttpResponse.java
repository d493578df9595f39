/*
 * Immutable pair of an HTTP status code and its response body text.
 */
package net.jalvovia;

public class HttpResponse {
    public final int statusCode;
    public final String payload;

    public HttpResponse(int statusCode, String payload) {
        this.statusCode = statusCode;
        this.payload = payload;
    }
}

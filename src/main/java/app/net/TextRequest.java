/*
 * Marker type with no methods, returned by RequestFactory.createTextRequest.
 */
package app.net;

public interface TextRequest {
}

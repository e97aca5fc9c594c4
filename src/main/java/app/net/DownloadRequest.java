/*
 * Marker type with no methods, returned by RequestFactory.createDownloadRequest.
 */
package app.net;

public interface DownloadRequest {
}

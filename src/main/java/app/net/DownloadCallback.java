package app.net;

public interface DownloadCallback {
}

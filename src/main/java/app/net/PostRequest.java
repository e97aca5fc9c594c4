package app.net;

public interface PostRequest {
}

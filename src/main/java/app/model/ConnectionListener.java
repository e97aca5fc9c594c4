package app.model;

public interface ConnectionListener {
    void onError(Exception e);
    void onText(String text);
    void onMessage(String text);
    void onStart();
    void onStop();
}

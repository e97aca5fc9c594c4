package app.model;

public interface ViewListener {
    void onReady();
    void onShow();
    void onHide();
    void onSelect();
    void onCancel();
}

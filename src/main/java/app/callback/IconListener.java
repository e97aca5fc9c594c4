/*
 * Callbacks for an icon editor, which passes the icon as raw byte arrays for display and saving.
 */
package app.callback;

public interface IconListener {
    void showIcon(byte[] bytes);
    void onIconClose();
    void onIconCleared();
    void onIconChanged();
    void saveIcon(byte[] bytes);
}

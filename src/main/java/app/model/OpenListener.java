/*
 * Told when something opens, opens with given text, or closes.
 */
package app.model;

public interface OpenListener {
    void onOpen();

    void onOpenWith(String text);

    void onClose();
}

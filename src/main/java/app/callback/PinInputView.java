/*
 * The typed input arrives as text on each change, while cancel and unlock carry no data.
 */
package app.callback;

/**
 * The PIN lock screen: it follows the digits typed and opens once the PIN matches.
 */
public interface PinInputView {

    void onInputCancelled();

    void onPinUnlocked();

    void onInputChanged(String text);
}

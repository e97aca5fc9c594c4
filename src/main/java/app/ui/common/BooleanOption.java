/*
 * Mutable holder for a single boolean flag, set by its constructor.
 */
package app.ui.common;

public class BooleanOption {
    public boolean enabled = true;

    public BooleanOption(boolean enabled){
        this.enabled = enabled;
    }
}

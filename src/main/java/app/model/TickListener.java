/*
 * A single no-argument callback that is invoked once for each tick.
 */
package app.model;

public interface TickListener {

    void onTick();

}

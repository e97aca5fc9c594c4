/*
 * Empty marker interface; implementing it adds no methods or behaviour.
 */
package app.stream.event;

public interface EventListener {
}

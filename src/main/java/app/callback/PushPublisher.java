/*
 * One call is made per target; failures come back to the caller as a checked Exception.
 */
package app.callback;

import java.util.Map;

/**
 * Publishes a push message to one push target (a device endpoint or a topic).
 */
public interface PushPublisher {

    void publish(String targetArn, String subject, String messageStructure, Map<String, String> message)
            throws Exception;
}

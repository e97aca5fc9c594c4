/*
 * Empty type whose instance, once assigned to RequestFactory.session, enables request creation.
 */
package app.net;

public class Session {
}

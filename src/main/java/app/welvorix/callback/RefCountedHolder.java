/*
 * A marker interface with no methods, implemented by LoginLogicHolder, LoginRefHolder and
 * SessionHolder.
 */
package app.welvorix.callback;

public interface RefCountedHolder {
}

/*
 * Holds an immutable native session pointer; loading the class pulls in the "main" library.
 */
package app.codec;

public class SessionHandle {


    static {
        System.loadLibrary("main");
    }

    public final long nativeHandle;

    public SessionHandle(long sessionHandle) {
        this.nativeHandle = sessionHandle;
    }


}

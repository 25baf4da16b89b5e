/* Stand-in for the Metaps ad SDK's exception: a call before initialize (see Factory). */
package net.metaps.sdk;

public class UninitializedException extends Exception {
    public UninitializedException(String message) {
        super(message);
    }
}

/*
 * Final subclass that adds no members and behaves exactly like its superclass.
 */
package app.core;

public final class SessionRecorder extends SmartlookCore {
}

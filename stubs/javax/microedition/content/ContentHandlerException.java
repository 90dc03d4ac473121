/*
 * Stand-in for the JSR-211 exception javax.microedition.content.ContentHandlerException, thrown by
 * the Registry stand-in when the platform has no handler. It goes on the emulator's class path.
 */
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {
    public ContentHandlerException(String reason) {
        super(reason);
    }
}

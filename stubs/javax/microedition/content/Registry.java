/*
 * Stand-in for the JSR-211 (Content Handler API) class javax.microedition.content.Registry, which
 * MicroEmulator does not have. Only the members cn.uc.platform.ZUCContentHandler calls. An
 * invocation is handed to the platform as MicroEmulator's platformRequest, the phone's own handler
 * for a URL here. It goes on the emulator's class path.
 */
package javax.microedition.content;

import org.microemu.MIDletBridge;

public class Registry {
    private final String classname;

    private Registry(String classname) {
        this.classname = classname;
    }

    /** The registry of the application whose MIDlet class is named. */
    public static Registry getRegistry(String classname) {
        if (classname == null) {
            throw new NullPointerException("classname");
        }
        return new Registry(classname);
    }

    /**
     * Hands the invocation's URL to the platform; true when the caller must exit first, as
     * platformRequest answers.
     */
    public boolean invoke(Invocation invocation) throws ContentHandlerException {
        if (invocation.getURL() == null) {
            throw new IllegalArgumentException("no URL in the invocation of " + classname);
        }
        try {
            return MIDletBridge.platformRequest(invocation.getURL());
        } catch (Exception e) {
            throw new ContentHandlerException("no handler for " + invocation.getURL());
        }
    }
}

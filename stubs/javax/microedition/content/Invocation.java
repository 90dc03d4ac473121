/*
 * Stand-in for the JSR-211 (Content Handler API) class javax.microedition.content.Invocation, which
 * MicroEmulator does not have. Only the members cn.uc.platform.ZUCContentHandler calls. It goes on
 * the emulator's class path (MicroEmulator loads every javax.* class from there).
 */
package javax.microedition.content;

public class Invocation {
    private final String url;

    /** An invocation of the content handler registered for the given URL. */
    public Invocation(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}

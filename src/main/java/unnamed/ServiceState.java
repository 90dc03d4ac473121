package unnamed;

/**
 * Whether the service answered: 1 after a service command came back with HTTP 200, 0 before any
 * answer or after a failed one. Menu code 63 is offered only while it is 1.
 */
public final class ServiceState {

    public static int status = 0;

    /** Records the HTTP status of a service command's answer. */
    public static void report(int httpStatus) {
        // Every status other than 200, redirects included, sets the state back to 0.
        status = httpStatus == 200 ? 1 : 0;
    }
}

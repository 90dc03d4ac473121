package unnamed;

/**
 * An address split into its parts: scheme, host, port, path, query and fragment. address is the
 * address without its fragment; normalized() builds it again in one canonical form.
 */
public final class UrlParts {

    /** Scheme without "://"; "http" when the address has none. */
    public String scheme;

    public String host;

    /** Port, or -1 when the address gives none. */
    public int port = -1;

    /** Path, starting with '/', or "" when the address has none. */
    public String path;

    /** Query without '?', or null. */
    public String query;

    /** Fragment without '#', or null. */
    public String fragment;

    /** The address as given, without its fragment. */
    public String address;

    /** Whether normalized() lower-cases the scheme and the host. */
    private final boolean lowerCase;

    public UrlParts(String url) {
        this(url, true);
    }

    public UrlParts(String url, boolean lowerCase) {
        this.lowerCase = lowerCase;
        String u = url == null ? "" : url.trim();
        // The fragment is split off first, so a '?' or '/' inside it is never taken for the query
        // or the path.
        int hash = u.indexOf('#');
        if (hash >= 0) {
            fragment = u.substring(hash + 1);
            u = u.substring(0, hash);
        }
        address = u;
        int q = u.indexOf('?');
        if (q >= 0) {
            query = u.substring(q + 1);
            u = u.substring(0, q);
        }
        int s = u.indexOf("://");
        // Only a non-empty scheme before "://" counts. Otherwise "http" is assumed and the text is
        // left as it is.
        if (s > 0) {
            scheme = u.substring(0, s);
            u = u.substring(s + 3);
        } else {
            scheme = "http";
        }
        int slash = u.indexOf('/');
        String authority = slash >= 0 ? u.substring(0, slash) : u;
        path = slash >= 0 ? u.substring(slash) : "";
        // lastIndexOf drops all user info before the host, even when that info itself holds an
        // '@'.
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            authority = authority.substring(at + 1);
        }
        int colon = authority.indexOf(':');
        // A port that is not a number becomes -1, but ":..." is still cut from the host.
        if (colon >= 0) {
            try {
                port = Integer.parseInt(authority.substring(colon + 1));
            } catch (NumberFormatException e) {
                port = -1;
            }
            authority = authority.substring(0, colon);
        }
        host = authority;
    }

    /**
     * scheme://host[:port]path[?query], without the fragment. The port is left out when it is the
     * default one of the scheme (80 for http, 443 for https).
     */
    public String normalized() {
        StringBuffer sb = new StringBuffer();
        sb.append(lowerCase ? scheme.toLowerCase() : scheme).append("://");
        sb.append(lowerCase ? host.toLowerCase() : host);
        boolean defaultPort = port == 80 && "http".equals(scheme.toLowerCase())
                || port == 443 && "https".equals(scheme.toLowerCase());
        if (port >= 0 && !defaultPort) {
            sb.append(':').append(port);
        }
        sb.append(path);
        if (query != null) {
            sb.append('?').append(query);
        }
        return sb.toString();
    }
}

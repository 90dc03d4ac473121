package unnamed;

/**
 * Builds the two arrays a page load is started with (AppMidlet.startRequest), reads form values
 * by name, and makes new pages.
 *
 * Request: [0] url, [2] body, [3] referer, [5]/[6] parameter names/values, [7]/[8] extra
 * names/values, [9] int{requestMode, sendMode, loadType, formType}, [10] encoding,
 * [11] StorageManager. Slots 1 and 4 are unused. formType -1 is a GET without form data,
 * 0 an urlencoded form, 1 a multipart form.
 * Target: [0] PageStack, [1] source Board, [2] int{targetType, targetFlags}, [3] result Board.
 * requestMode 1 loads directly from the site, 0 through the proxy (AppConfig.proxyAddress);
 * 61 and 62 are update-service requests.
 */
public final class PageFactory {

    private PageFactory() {
    }

    /** openUrl flag bit 0: a direct request for a complete address. */
    public static final int FLAG_DIRECT = 1;

    /** The value of key in the name/value arrays of a form, or null. */
    public static String lookup(String[] names, String[] values, String key) {
        if (names == null || values == null || key == null) {
            return null;
        }
        int n = Math.min(names.length, values.length);
        for (int i = 0; i < n; i++) {
            if (key.equals(names[i])) {
                return values[i];
            }
        }
        return null;
    }

    /** A request array with every slot given. */
    public static Object[] buildForm(String url, int requestMode, String encoding, String body, int sendMode,
            int loadType, String[] names, String[] values, String[] extraNames, String[] extraValues,
            String referer) {
        Object[] request = new Object[12];
        request[0] = url;
        request[2] = body;
        request[3] = referer;
        request[5] = names;
        request[6] = values;
        request[7] = extraNames;
        request[8] = extraValues;
        int formType = names != null || body != null ? 0 : -1;
        request[9] = new int[] { requestMode, sendMode, loadType, formType };
        request[10] = encoding;
        return request;
    }

    /**
     * The request for an address the user or a page opens. Without FLAG_DIRECT an address that
     * has no scheme but looks like a host gets "http://".
     */
    public static Object[] createRequest(String url, int flags) {
        String u = url;
        if (u != null) {
            u = u.trim();
            if ((flags & FLAG_DIRECT) == 0 && !StringUtil.hasScheme(u) && StringUtil.isUrl(u)) {
                u = "http://" + u;
            }
        }
        return buildForm(u, flags & FLAG_DIRECT, null, null, 0, 0, null, null, null, null, null);
    }

    /** A command request to the service: url "", the pairs posted as an urlencoded form. */
    public static Object[] buildParams(String[] names, String[] values) {
        return buildForm("", 0, null, null, 0, 0, names, values, null, null, null);
    }

    /** The openUrl flags above the direct bit, kept with the target. */
    public static int targetFlags(int flags) {
        return flags >> 1;
    }

    /** The target for a load into the current page of stack, shown in a new page. */
    public static Object[] createTarget(PageStack stack, int targetType, int targetFlags) {
        Object[] target = createLoader(stack, stack == null ? null : stack.getCurrentItem(), targetType,
                createPage(0));
        ((int[]) target[2])[1] = targetFlags;
        return target;
    }

    /** The target for a load started from the current page of stack into result. */
    public static Object[] createContext(PageStack stack, int targetType, Board result) {
        return createLoader(stack, stack == null ? null : stack.getCurrentItem(), targetType, result);
    }

    /** The target for a load started from source into result. */
    public static Object[] createLoader(PageStack stack, Board source, int targetType, Board result) {
        return new Object[] { stack, source, new int[] { targetType, 0 }, result };
    }

    /** A new empty page of the given type. */
    public static Board createPage(int type) {
        return Board.create(type, 0);
    }

    /**
     * The request mode a load uses: update-service modes stay; a direct request, a WAP address or
     * no proxy set gives 1 (direct); else 0 (through the proxy). A frame loads like its page.
     */
    public static int resolveMode(int mode, String url, boolean isFrame, byte loadType) {
        if (mode == 61 || mode == 62) {
            return mode;
        }
        if (mode == 1 || StringUtil.isDirectUrl(url) || StringUtil.isEmpty(AppConfig.proxyAddress)) {
            return 1;
        }
        return isFrame ? mode : 0;
    }

    /** The file-share id a page carries as "ucfly_id=..." in its data, or null. */
    public static String getFlyId(byte[] data) {
        if (data == null) {
            return null;
        }
        String text = StringUtil.fromBytes(data);
        String key = "ucfly_id=";
        int at = text.indexOf(key);
        if (at < 0) {
            return null;
        }
        int start = at + key.length();
        int end = start;
        while (end < text.length()) {
            char c = text.charAt(end);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == '-')) {
                break;
            }
            end++;
        }
        return end > start ? text.substring(start, end) : null;
    }
}

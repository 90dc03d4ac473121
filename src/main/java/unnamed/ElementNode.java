package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A node of the CSS selector tree. A node stands for one simple selector (tag, class, id) with
 * the style of the rule that ends there; its children are the selectors that follow it, either
 * as descendants (space) or as direct children ('>'). The root node has no selector.
 */
public final class ElementNode {

    /** Tag name, or null for any tag. */
    public String tag = null;
    /** Value the class attribute must contain, or null. */
    public String className = null;
    /** Value the id attribute must have, or null. */
    public String elementId = null;
    /** Order number of the selector. */
    public byte id = 0;
    /** Style of the rule ending at this node, or null. */
    public CssStyle style = null;

    /** Selectors that apply to any descendant of an element matching this node. */
    private Vector descendants = null;
    /** Holder of the selectors that apply only to direct children; handed out as pending node. */
    private ElementNode direct = null;

    /**
     * Adds a child selector matching the given tag (null for any) and returns it. The namespace
     * is not used by HTML.
     */
    public final ElementNode addSelector(String namespace, String tagName, byte selectorId) {
        ElementNode n = new ElementNode();
        // Tags are stored lower-cased and matches compares with equals, so callers of match must
        // pass lower-case tag names.
        n.tag = tagName == null ? null : tagName.toLowerCase();
        n.id = selectorId;
        if (descendants == null) {
            descendants = new Vector();
        }
        descendants.addElement(n);
        return n;
    }

    /**
     * Adds a rule: selector text such as "div.note > p a, h1" with its declarations. Every
     * selector of a comma list gets the same style object.
     */
    public final void addRule(String selectors, CssStyle ruleStyle, byte selectorId) {
        int start = 0;
        // The <= lets the text after the last comma, or the whole text when there is no comma, be
        // read. start then passes the length and the loop ends.
        while (start <= selectors.length()) {
            int comma = selectors.indexOf(',', start);
            if (comma < 0) {
                comma = selectors.length();
            }
            String sel = selectors.substring(start, comma).trim();
            // Empty pieces are skipped, such as "a,,b" or a trailing comma.
            if (sel.length() > 0) {
                addChain(sel, ruleStyle, selectorId);
            }
            start = comma + 1;
        }
    }

    /**
     * Every simple selector gets a new node and is never shared with an existing branch. Two rules
     * with the same prefix therefore build separate chains.
     */
    private void addChain(String sel, CssStyle ruleStyle, byte selectorId) {
        ElementNode at = this;
        boolean child = false;
        int i = 0;
        int n = sel.length();
        while (i < n) {
            char c = sel.charAt(i);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                i++;
                continue;
            }
            if (c == '>') {
                child = true;
                i++;
                continue;
            }
            int e = i;
            // A token ends at whitespace or '>', so "p>a" splits without spaces.
            while (e < n && " \t\r\n>".indexOf(sel.charAt(e)) < 0) {
                e++;
            }
            String simple = sel.substring(i, e);
            ElementNode next = new ElementNode();
            next.id = selectorId;
            next.readSimple(simple);
            Vector list;
            if (child) {
                // The direct holder has no selector of its own. Its descendants are the selectors
                // that may match only a direct child.
                if (at.direct == null) {
                    at.direct = new ElementNode();
                }
                if (at.direct.descendants == null) {
                    at.direct.descendants = new Vector();
                }
                list = at.direct.descendants;
            } else {
                if (at.descendants == null) {
                    at.descendants = new Vector();
                }
                list = at.descendants;
            }
            list.addElement(next);
            at = next;
            // The child flag applies to the next simple selector only.
            child = false;
            i = e;
        }
        // A selector made only of '>' or whitespace adds no node. In that case the root gets no
        // style.
        if (at != this) {
            at.style = ruleStyle;
        }
    }

    /** Reads "tag", "tag.class", ".class", "#id", "tag#id" or "*". */
    private void readSimple(String s) {
        int dot = s.indexOf('.');
        int hash = s.indexOf('#');
        int end = s.length();
        if (dot >= 0 && dot < end) {
            end = dot;
        }
        if (hash >= 0 && hash < end) {
            end = hash;
        }
        String t = s.substring(0, end).toLowerCase();
        tag = t.length() == 0 || "*".equals(t) ? null : t;
        if (dot >= 0) {
            // The class runs up to a '#' that follows the dot, else to the end. "p.note#x" gives
            // class "note" and id "x". Only one class and one id are read: in "a.b.c" the class is
            // "b.c".
            int stop = hash > dot ? hash : s.length();
            className = s.substring(dot + 1, stop);
        }
        if (hash >= 0) {
            int stop = dot > hash ? dot : s.length();
            elementId = s.substring(hash + 1, stop);
        }
    }

    /** Whether this node's own selector matches the element. */
    private boolean matches(String tagName, Hashtable attrs) {
        if (tag != null && !tag.equals(tagName)) {
            return false;
        }
        if (elementId != null) {
            Object v = attrs == null ? null : attrs.get("id");
            // The id must be equal exactly, case included.
            if (v == null || !elementId.equals(v)) {
                return false;
            }
        }
        if (className != null) {
            Object v = attrs == null ? null : attrs.get("class");
            // The class attribute value must be a String.
            if (v == null || !hasWord((String) v, className)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasWord(String list, String word) {
        int i = 0;
        int n = list.length();
        while (i < n) {
            // Only the space character separates class words. Tabs do not.
            while (i < n && list.charAt(i) == ' ') {
                i++;
            }
            int e = list.indexOf(' ', i);
            if (e < 0) {
                e = n;
            }
            // The length test keeps "note" from matching "notes". The comparison is
            // case-sensitive.
            if (e - i == word.length() && list.regionMatches(false, i, word, 0, word.length())) {
                return true;
            }
            i = e + 1;
        }
        return false;
    }

    /**
     * Tests the selectors following this node against an element. For each match the rule's
     * style goes to outStyles, the matched node goes to outChildren (its descendant selectors
     * stay active below the element) and its direct-child holder to outPending (active for the
     * element's children only).
     */
    public final void match(String tagName, String namespace, Hashtable attrs,
                            Vector outStyles, Vector outPending, Vector outChildren) {
        if (descendants == null) {
            return;
        }
        for (int i = 0; i < descendants.size(); i++) {
            ElementNode n = (ElementNode) descendants.elementAt(i);
            if (!n.matches(tagName, attrs)) {
                continue;
            }
            // A node without a style is an inner step of a chain. It still stays active below the
            // element.
            if (n.style != null) {
                outStyles.addElement(n.style);
            }
            // Within one call each node is distinct. These contains checks matter only when the
            // same vectors collect matches from several nodes. Styles are added without such a
            // check.
            if (n.descendants != null && !outChildren.contains(n)) {
                outChildren.addElement(n);
            }
            if (n.direct != null && !outPending.contains(n.direct)) {
                outPending.addElement(n.direct);
            }
        }
    }
}

/*
 * Parses an HTML stream into callbacks: a recursive loop walks the tokenizer's tokens and reports
 * element starts and ends, text and comments to overridable methods, building a CSS style for each
 * element as it opens. Each styled element pushes a frame of style, pending selector nodes and
 * child selector nodes on frameStack. pushElementStyle matches the tag against the parent frame's
 * nodes, then layers stylesheet matches, inline style and HTML attributes, and popFrame discards
 * the frame when the element closes. Buffered text is flushed at the next tag and reported with a
 * style taken from the enclosing frame. init must precede parse for styling.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * HTML SAX-like parser.
 * Tokenizes HTML and calls virtual methods as elements are parsed.
 * Handles style hierarchy, element matching, and listener dispatch.
 */
public class HtmlParser {

    // ==================== Fields ====================
    public HtmlTokenizer tokenizer = null;
    /**
     * When set, it supplies the encoding for a tokenizer that parse opens itself, is polled
     * through isRunning to stop the loop early, and receives background image requests.
     */
    public ParseListener listener = null;
    public StyleSheet styleSheet = null;
    /**
     * Supplies the style context for inline styles, the base font, page URL, URL prefix, image
     * store and offline state used while styling.
     */
    public Board document = null;
    
    /**
     * Attributes of the latest start tag outside a skipped subtree, replaced at each such tag; the
     * getAttribute methods read it, so during onElementStart it describes the opening element.
     */
    private Hashtable attributes;
    /**
     * One buffer shared by every recursion level of processTokens; it collects consecutive text
     * tokens until the next tag flushes them.
     */
    private StringBuffer textBuffer = null;
    /**
     * Set once END_DOCUMENT is seen; it ends every level of the recursive loop and skips the
     * closing-tag check.
     */
    public boolean done = false;
    /**
     * Id given to the root selector in init, incremented after each use.
     */
    byte nextId = 1;
    /**
     * Style of the innermost open styled element; handleText swaps it only for the length of a
     * text callback.
     */
    public CssStyle currentStyle = null;
    
    // Style matching state
    private Vector pendingElements = null;
    private Vector childNodes = null;
    /**
     * parentStyle, parentPending and parentChildren hold the top frame's entries, loaded by
     * restoreFrame before matching or text handling.
     */
    private CssStyle parentStyle = null;
    private Vector parentPending = null;
    private Vector parentChildren = null;
    /**
     * Each entry is an Object[3] of style, pending selector nodes and child selector nodes, one
     * per open styled element.
     */
    private Stack frameStack = null;
    
    /**
     * Built fresh by init; together with baseElement it seeds matching when no frame is open.
     */
    ElementNode rootElement = null;
    private ElementNode baseElement = null;
    /**
     * Remains false until init, and isStyled checks it first.
     */
    boolean rootSet = false;
    
    // Ignore/target element filtering
    private int[] ignoredIds = null;
    /**
     * When non-null, only text whose enclosing element id is listed gets a recomputed style copy;
     * null lets every styled element qualify.
     */
    public int[] targetIds = null;
    /**
     * -1 means normal parsing; 0 or more counts open tags inside an element whose content is
     * skipped, during which no attributes, styles, callbacks or text are processed.
     */
    private int nestDepth = -1;
    
    public byte[] data = null;
    
    // ==================== Constructor ====================
    public HtmlParser(Board theDoc, ParseListener theListener,
                      HtmlTokenizer theTok, StyleSheet theSheet) {
        document = theDoc;
        listener = theListener;
        tokenizer = theTok;
        styleSheet = theSheet;
    }
    
    // ==================== Parse Entry Point ====================
    public final void parse(InputStream theStream) throws UnsupportedEncodingException {
        try {
            // A fresh attribute table and text buffer for every call.
            attributes = new Hashtable();
            textBuffer = new StringBuffer();
            
            // A null tokenizer makes parse open its own on the given stream; a supplied one is
            // used from its current token and the stream is ignored.
            if (tokenizer == null) {
                tokenizer = new HtmlTokenizer();
                tokenizer.open(theStream, listener == null ? null : listener.encoding);
                // The stream must begin with START_DOCUMENT; next moves to the first real token
                // before the loop reads tokenizer.type.
                tokenizer.expect(HtmlTokenizer.START_DOCUMENT);
                tokenizer.next();
            }
            
            // -1 stands for no enclosing element, so top-level text is handled against the
            // empty-stack frame.
            processTokens(-1);
        } catch (Throwable e) {
            // Encoding and runtime errors reach the caller; any other failure ends parsing
            if (e instanceof UnsupportedEncodingException) {
                throw (UnsupportedEncodingException) e;
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
        }
    }
    
    // ==================== Token Processing Loop ====================
    private void processTokens(int theParentId) {
        boolean breakLoop = false;
        // Text is flushed before each recursive call, so clearing the shared buffer here discards
        // nothing the caller collected.
        textBuffer.setLength(0);
        String elemName = null;
        
        do {
            try {
                // Checked once per token, so a stopped listener ends this level at the next token.
                if (listener != null && !listener.isRunning()) {
                    textBuffer = null;
                    return;
                }
                
                int tokenType = tokenizer.type;
                switch (tokenType) {
                
                case HtmlTokenizer.END_DOCUMENT:
                    breakLoop = true;
                    done = true;
                    break;
                
                case HtmlTokenizer.START_TAG: // push onto stack
                {
                    // Text collected before this tag belongs to the enclosing element, so it is
                    // reported before the new element starts.
                    if (textBuffer != null && textBuffer.length() > 0) {
                        handleText(textBuffer.toString(), theParentId);
                        textBuffer.setLength(0);
                    }
                    
                    elemName = tokenizer.name.toLowerCase();
                    
                    // Elements are identified by the hash of the lower-cased tag name, so
                    // ignoredIds, targetIds and the tag check in pushElementStyle compare hashes,
                    // not names.
                    int elemId = StringUtil.hash(elemName);
                    
                    // Inside a skipped subtree only the depth counter moves; no attributes are
                    // read and no frame is pushed.
                    if (nestDepth == -1) {
                        if (attributes == null)
                            attributes = new Hashtable();
                        
                        attributes.clear();
                        int nAttrs = tokenizer.attributeCount;
                        for (int a = 0; a < nAttrs; a++) {
                            attributes.put(tokenizer.getAttributeName(a),
                                           tokenizer.getAttributeValue(a));
                        }
                        
                        // isStyled returns true for ids NOT in ignoredIds, so only those ids get
                        // a style frame pushed.
                        if (isStyled(elemId)) {
                            pushElementStyle(elemName, elemId);
                        }
                        
                        // pushElementStyle may have set nestDepth to 0, which suppresses this
                        // element's own start callback and, below, its end callback too.
                        if (nestDepth == -1) {
                            onElementStart(elemName, elemId);
                        }
                    } else {
                        nestDepth++;
                    }
                    
                    // The callbacks above must leave the tokenizer on the start tag; otherwise
                    // HtmlTokenizer.error is called.
                    if (tokenizer.type != HtmlTokenizer.START_TAG) {
                        HtmlTokenizer.error("");
                    }
                    
                    // An empty element has no content, so there is no recursion; the token after
                    // it must be its END_TAG, consumed below like any other.
                    if (tokenizer.isEmptyElement) {
                        tokenizer.next();
                    } else {
                        tokenizer.next();
                        // The recursive call returns on this element's END_TAG without consuming
                        // it, or on END_DOCUMENT.
                        processTokens(elemId);
                    }
                    
                    // A normal element gets its end callback and frame pop; the element that began
                    // a skip (depth 0) ends the skip and pops its frame without a callback; a tag
                    // inside skipped content only lowers the depth. A skipped div holding one p
                    // moves the depth 0, 1, 0, then -1.
                    if (nestDepth == -1) {
                        onElementEnd(elemName, elemId);
                        popFrame(elemId);
                    } else if (nestDepth == 0) {
                        nestDepth = -1;
                        popFrame(elemId);
                    } else {
                        nestDepth--;
                    }
                    
                    // When the document ended inside this element there is no END_TAG left to
                    // consume.
                    if (!done) {
                        tokenizer.expect(HtmlTokenizer.END_TAG);
                        tokenizer.next();
                    }
                    break;
                }
                
                case HtmlTokenizer.END_TAG: // pop out of this level
                {
                    // Trailing text is flushed with this level's element id before returning to
                    // the caller, which consumes the END_TAG.
                    if (textBuffer != null &&
                        textBuffer.length() > 0) {
                        String txt = textBuffer.toString();
                        textBuffer.setLength(0);
                        handleText(txt, theParentId);
                    }
                    breakLoop = true;
                    break;
                }
                
                case 998:
                    tokenizer.next();
                    break;
                
                default: // text and other tokens
                {
                    // Text tokens accumulate, a comment goes to onDocumentComment, and any other
                    // token is passed over; every branch advances the tokenizer.
                    String t = tokenizer.getText();
                    if (StringUtil.isNotEmpty(t)) {
                        if (tokenType == HtmlTokenizer.TEXT ||
                            (tokenType == 6 &&
                             tokenizer.name != null)) {
                            textBuffer.append(t);
                        } else if (tokenType == HtmlTokenizer.COMMENT) {
                            onDocumentComment(t);
                        }
                    }
                    tokenizer.next();
                    break;
                }
                }
            } catch (OutOfMemoryError oom) {
                // The app is notified and the loop goes on with whatever token the tokenizer is
                // on.
                AppMidlet.getInstance().onOutOfMemory();
            }
            
        } while (!breakLoop && !done);
    }
    
    // ==================== Frame Management ====================
    private void popFrame(int theId) {
        // Only ids that pushed a frame at their start pop one, which keeps pushes and pops paired.
        if (isStyled(theId)) {
            if (frameStack != null && !frameStack.empty()) {
                // Entries 1 and 2 of the top frame are emptied and nulled before the pop; the
                // style in entry 0 is left as it is.
                Object[] rec =
                    (Object[]) frameStack.peek();
                ((Vector) rec[1]).removeAllElements();
                rec[1] = null;
                ((Vector) rec[2]).removeAllElements();
                rec[2] = null;
                
                frameStack.pop();
                // currentStyle reverts to the enclosing frame's style; when the stack becomes
                // empty it keeps the closed element's style.
                if (frameStack.size() > 0) {
                    currentStyle = (CssStyle)
                        ((Object[]) frameStack.peek())[0];
                }
            }
        }
    }
    
    // ==================== Virtual Callback for Elements ====================
    public void onElementStart(String theTag, int theTagId) {
        // Override in subclasses for HTML parsing
    }
    
    /**
     * Runs after the element's content is processed and before its frame, if any, is popped.
     */
    public void onElementEnd(String theTag, int theTagId) {
        // Override in subclasses for HTML parsing
    }
    
    // ==================== Text Handling ====================
    private void handleText(String theText, int theElementId) {
        // Text inside a skipped subtree is dropped.
        if (nestDepth != -1)
            return;
        
        // Restoring this afterwards keeps the text's style from carrying over into later elements.
        CssStyle saveStyle = currentStyle;
        
        if (isStyled(theElementId)) {
            // The top frame belongs to the enclosing element; with an empty stack parentStyle
            // becomes null, and the text is reported with a null currentStyle.
            restoreFrame();
            currentStyle = parentStyle;
            
            boolean isTarget = false;
            if (targetIds != null) {
                for (int i = 0; i < targetIds.length; i++) {
                    if (targetIds[i] == theElementId) {
                        isTarget = true;
                        break;
                    }
                }
            } else {
                isTarget = true;
            }
            
            // The text gets a copy of the parent style, with font size and line height recomputed from
            // it, so the parent frame's style object is not modified.
            if (isTarget && parentStyle != null) {
                CssStyle clone = new CssStyle();
                clone.inherit(parentStyle);
                resolveFontAndLineHeight(parentStyle, clone);
                currentStyle = clone;
            }
        }
        
        onDocumentText(theText);
        currentStyle = saveStyle;
    }
    
    // ==================== Virtual Callbacks ====================
    public void onDocumentText(String theText) {
        // Override in subclasses
    }
    
    public void onDocumentComment(String theComment) {
        // Override in subclasses
    }
    
    // ==================== Attribute Access ====================
    public final String getAttribute(String theName) {
        // Missing keys, a null table and empty values all come back as the empty string, never
        // null.
        if (attributes == null)
            return "";
        String val = (String) attributes.get(theName);
        if (StringUtil.isEmpty(val))
            return "";
        return val;
    }
    
    public final int getAttributeCount() {
        if (attributes == null) return 0;
        return attributes.size();
    }
    
    public final boolean hasAttribute(String theName) {
        if (attributes == null) return false;
        return attributes.containsKey(theName);
    }
    
    // ==================== Resource Management ====================
    public void release() {
        // With the tokenizer dropped, a later parse opens a new one on its stream; rootSet and
        // baseElement are kept.
        if (tokenizer != null) {
            tokenizer.close();
            tokenizer = null;
        }
        textBuffer = null;
        styleSheet = null;
        if (frameStack != null) {
            frameStack.removeAllElements();
            frameStack = null;
        }
        if (parentPending != null) {
            parentPending.removeAllElements();
            parentPending = null;
        }
        if (parentChildren != null) {
            parentChildren.removeAllElements();
            parentChildren = null;
        }
        if (pendingElements != null) {
            pendingElements.removeAllElements();
            pendingElements = null;
        }
        if (childNodes != null) {
            childNodes.removeAllElements();
            childNodes = null;
        }
        rootElement = null;
        parentStyle = null;
        currentStyle = null;
        ignoredIds = null;
    }
    
    /**
     * Must be called before parse for any styling to happen: until rootSet is true, isStyled is
     * always false and no frames are pushed.
     */
    public final void init(ElementNode theRootNode,
                           int[] theIgnoredIds,
                           String theRootTag) {
        baseElement = theRootNode;
        // A new, empty root node replaces any earlier one on each call.
        rootElement = new ElementNode();
        if (StringUtil.isNotEmpty(theRootTag)) {
            // Only a non-empty root tag gives the root node a selector, taking the next id.
            rootElement.addSelector(null, theRootTag, nextId++);
        }
        rootSet = true;
        ignoredIds = theIgnoredIds;
    }
    
    private final void pushElementStyle(String theTag,
                                        int theTagId) {
        // Loads the parent frame's selector lists (or the root lists when the stack is empty) into
        // parentPending and parentChildren before matching.
        restoreFrame();
        
        CssStyle cs = new CssStyle();
        Vector styles = new Vector();
        Vector pending = new Vector();
        Vector children = new Vector();
        
        // Pending nodes from the parent are matched against the tag but are not carried into this
        // element's children list themselves.
        int m = parentPending.size();
        for (int i = 0; i < m; i++) {
            ElementNode n =
                (ElementNode) parentPending.elementAt(i);
            n.match(theTag, null, attributes,
                      styles, pending, children);
        }
        
        int n2 = parentChildren.size();
        // Every child node of the parent is copied into this element's children list and also
        // matched, so the same nodes become candidates again for descendants, whose parentChildren
        // is this list.
        for (int i = 0; i < n2; i++) {
            ElementNode child =
                (ElementNode) parentChildren.elementAt(i);
            children.addElement(child);
            child.match(theTag, null, attributes,
                       styles, pending, children);
        }
        
        // Matched styles are merged in the order they were collected, then the inline style
        // attribute is parsed into the same object.
        for (int i = 0; i < styles.size(); i++) {
            cs.merge((CssStyle) styles.elementAt(i));
        }
        
        String inlineStyle = getAttribute("style");
        if (StringUtil.isNotEmpty(inlineStyle)) {
            cs.parse(document.styleContext, inlineStyle);
        }
        
        // Parent inheritance runs after the stylesheet and inline steps; the align, size, color
        // and bgcolor attributes are written after it.
        if (parentStyle != null)
            cs.inherit(parentStyle);
        
        String alignAttr = getAttribute("align");
        // halign is read only when align is empty; values other than left, right and center are
        // ignored after lower-casing and trimming.
        if (StringUtil.isEmpty(alignAttr)) {
            alignAttr = getAttribute("halign");
        }
        if (StringUtil.isNotEmpty(alignAttr)) {
            alignAttr = alignAttr.toLowerCase().trim();
            if ("left".equals(alignAttr)) {
                cs.setValue((short) 16, 59, CssStyle.UNIT_KEYWORD);
            } else if ("right".equals(alignAttr)) {
                cs.setValue((short) 16, 57, CssStyle.UNIT_KEYWORD);
            } else if ("center".equals(alignAttr)) {
                cs.setValue((short) 16, 8, CssStyle.UNIT_KEYWORD);
            }
        }
        
        boolean isDim = theTagId != 100358090;
        if (isDim) {
            // Width and height are stored times 1000: width 50% becomes 50000 as a percent, height
            // 120px becomes 120000 as pixels, and a value such as 12.5 fails to parse and sets
            // nothing.
            String dimVal = getAttribute("width");
            if (dimVal != null) {
                try {
                    if (dimVal.endsWith("%")) {
                        cs.setValue((short) 42,
                                     1000 * Integer.parseInt(
                                     dimVal.substring(0,
                                         dimVal.length() - 1)),
                                     CssStyle.UNIT_PERCENT);
                    } else {
                        if (dimVal.endsWith("px")) {
                            dimVal = dimVal.substring(0,
                                dimVal.length() - 2);
                        }
                        cs.setValue((short) 42,
                                     1000 * Integer.parseInt(dimVal),
                                     CssStyle.UNIT_PX);
                    }
                } catch (NumberFormatException ex) {}
            }
            dimVal = getAttribute("height");
            if (StringUtil.isNotEmpty(dimVal)) {
                try {
                    if (dimVal.endsWith("%")) {
                        cs.setValue((short) 43,
                                     1000 * Integer.parseInt(
                                     dimVal.substring(0,
                                         dimVal.length() - 1)),
                                     CssStyle.UNIT_PERCENT);
                    } else {
                        if (dimVal.endsWith("px")) {
                            dimVal = dimVal.substring(0,
                                dimVal.length() - 2);
                        }
                        cs.setValue((short) 43,
                                     1000 * Integer.parseInt(dimVal),
                                     CssStyle.UNIT_PX);
                    }
                } catch (NumberFormatException ex) {}
            }
        }
        
        String bgcolor = getAttribute("bgcolor");
        if (StringUtil.isNotEmpty(bgcolor)) {
            // The bgcolor text is stored unparsed as a string value.
            cs.setString((short) 0, bgcolor, (byte) 0);
        }
        
        if ("font".equals(theTag)) {
            String fc = getAttribute("color");
            if (StringUtil.isNotEmpty(fc)) {
                cs.setString((short) 4, fc, (byte) 0);
            }
            fc = getAttribute("size");
            if (StringUtil.isNotEmpty(fc)) {
                // Font sizes 1 to 3 map to small, 4 and 5 to medium, 6 and 7 to large; 0, negative
                // and larger sizes set nothing.
                int sz = StringUtil.parseInt(fc);
                if (sz > 0 && sz <= 3) {
                    cs.setValue((short) 11, StyleUtil.KEYWORD_SMALL, CssStyle.UNIT_KEYWORD);
                } else if (sz >= 4 && sz <= 5) {
                    cs.setValue((short) 11, StyleUtil.KEYWORD_MEDIUM, CssStyle.UNIT_KEYWORD);
                } else if (sz >= 6 && sz <= 7) {
                    cs.setValue((short) 11, StyleUtil.KEYWORD_LARGE, CssStyle.UNIT_KEYWORD);
                }
            }
        }
        
        currentStyle = cs;
        // These lists become the frame's, so restoreFrame hands them out as the parent lists for
        // any element opened inside this one.
        pendingElements = pending;
        childNodes = children;
        
        if (frameStack == null)
            frameStack = new Stack();
        // The frame is pushed before resolveFontAndLineHeight, so the scaled values live in the style
        // object stored on the stack.
        frameStack.push(new Object[] {
            currentStyle, pendingElements, childNodes
        });
        
        // Children inherit from this resolved style, because restoreFrame later returns the same
        // object as their parentStyle.
        resolveFontAndLineHeight(parentStyle, currentStyle);
        
        if (AppConfig.backgroundImages != 0 && currentStyle != null &&
            !currentStyle.isEmpty()) {
            String bgImage = currentStyle.backgroundImage;
            if (StringUtil.isNotEmpty(bgImage)) {
                // The image URL is resolved against the page URL, then normalised with the
                // document prefix; the store's id for it is saved under property 51 with the image
                // unit.
                String imgUrl = StringUtil.resolveUrl(document.pageUrl, bgImage);
                String fullUrl = StringUtil.normalizeUrl(document.urlPrefix, imgUrl);
                
                int imgId = document.store.register(StringUtil.toBytes(fullUrl), null);
                currentStyle.setValue((short) 51, imgId, CssStyle.UNIT_IMAGE);
                
                // Offline documents, and a parse with no listener, only register the image and
                // make no request.
                if (!document.isOffline() && listener != null) {
                    // The request carries the pair {1, imgId} and the resolved URL before prefix
                    // normalisation.
                    listener.request(new Object[] {new int[] {1, imgId},
                                            imgUrl}, this, true);
                }
            }
        }
        
        // A zero value of property 5 makes the parser skip the element's content
        if (currentStyle != null && !currentStyle.isEmpty() &&
            nestDepth == -1 &&
            currentStyle.getValue((short) 5) == 0) {
            nestDepth = 0;
        }
    }
    
    /**
     * Returns true for ids NOT listed in ignoredIds. It always returns false
     * before init.
     */
    private boolean isStyled(int theId) {
        if (!rootSet)
            return false;
        // A null ignoredIds list styles every element.
        if (ignoredIds != null) {
            for (int i = 0; i < ignoredIds.length; i++) {
                if (ignoredIds[i] == theId)
                    return false;
            }
        }
        return true;
    }
    
    private void restoreFrame() {
        // At the top level there is no parent style and no pending nodes, and the two nodes set up
        // by init are the only candidates for matching.
        if (frameStack == null || frameStack.empty()) {
            parentStyle = null;
            parentPending = new Vector();
            Vector roots = new Vector();
            roots.addElement(baseElement);
            roots.addElement(rootElement);
            parentChildren = roots;
        } else {
            // The frame's entries are used directly, not copied; popFrame clears them only when
            // that frame closes.
            Object[] frame = (Object[]) frameStack.peek();
            parentStyle = (CssStyle) frame[0];
            parentPending = (Vector) frame[1];
            parentChildren = (Vector) frame[2];
        }
    }
    
    /**
     * Resolves the font size against the parent's size and the document base, stores it in pixels
     * times 1000, and then resolves the line height (property 12) from it.
     */
    private void resolveFontAndLineHeight(CssStyle parent, CssStyle style) {
        // A null style leaves nothing to resolve.
        if (style == null)
            return;
        // Font size resolves in two steps: the parent's size against the document base, then this
        // style's size against the parent's.
        int basePx = StyleUtil.baseFontSize(document.baseFont);
        int parentPx = StyleUtil.fontSize(parent, basePx);
        int fontPx = StyleUtil.fontSize(style, parentPx);
        style.setValue((short) 11,
                     fontPx * 1000, CssStyle.UNIT_PX);
        
        int lineHeightUnit = style.getUnit((short) 12);
        int lineHeight = style.getValue((short) 12);
        
        if (lineHeightUnit == CssStyle.UNIT_EM) {
            // Unit 3 multiplies by the font size: a line height of 2 at font size 12 gives 24.
            style.setValue((short) 12,
                         lineHeight * fontPx, CssStyle.UNIT_PX);
        } else if (lineHeightUnit == CssStyle.UNIT_PERCENT) {
            // Percent divides by 100 with integer truncation: 150 at font size 16 gives 24, and
            // 133 at 16 gives 21; line heights in other units are left unchanged.
            style.setValue((short) 12,
                         (lineHeight * fontPx) / 100,
            CssStyle.UNIT_PX);
        }
    }
}

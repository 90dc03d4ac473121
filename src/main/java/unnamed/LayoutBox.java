/*
 * Lays out and paints a tree of boxes. Each LayoutBox holds an ordered list of children, which are
 * nested boxes or raw byte[] records whose byte 0 is a kind. It keeps each child's position and
 * size in its own childX, childY, childW and childH slots, so a box's geometry lives in its
 * parent, and the root's size lives in Board. layoutContent walks the children, queues inline
 * items in the shared ctx.lineEntries, flushes them line by line through placeLine, stacks block
 * boxes vertically, and hands tables to collectTable and layoutColumns. For wrapped text (kind 32)
 * the four slots hold indices into Board's shared shortArrays and intArrays vectors instead of
 * coordinates, and storeLines maintains those arrays. paintSelf then walks the same tree,
 * translating the Graphics2 origin per box and sending each record kind to its own paint method.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayoutBox {

    /**
     * Child nodes in order. Each is either a nested LayoutBox or a byte[] record whose byte 0 is
     * its kind. Only the first childCount entries are in use, and indexOfChild compares them by
     * identity.
     */
    public Object[] children;
    /**
     * Per-child x offset within this box, cut to a short. 4095 means the child is not placed yet.
     * For a kind 32 child the slot holds the index of its per-line x array in ctx.shortArrays.
     */
    public short[] childX;
    /**
     * Per-child y offset, kept as an int. (1 << 20) - 1 means the child is not placed yet. For a
     * kind 32 child the slot holds the index of its per-line y array in ctx.intArrays.
     */
    public int[] childY;
    /**
     * Per-child width as a short. For a kind 32 child it holds the index of its per-line width
     * array in ctx.shortArrays, which is why childWidth does not read it for that kind.
     */
    public short[] childW;
    /**
     * Layout mark. Short.MAX_VALUE means the box is finished and layoutContent returns at once.
     * Lower values come from propagateDirty, which stores the lowest affected child index, or from
     * resetChildMarks, which stores 0. A saved mark of Short.MIN_VALUE makes layoutContent skip
     * its child loop.
     */
    public short dirtyLevel;
    /**
     * Per-child height. For a kind 32 child it holds the index of its per-line height array in
     * ctx.intArrays, and childHeight sums that array.
     */
    public int[] childH;
    /**
     * Number of used entries in children and in the four geometry arrays.
     */
    public short childCount;
    /**
     * Enclosing box, null for the root. This box's own position and size live in the parent's
     * slots, found through indexOfChild, so every query on this box goes through the parent.
     */
    public LayoutBox parent;
    /**
     * This box's own record. Byte 0 is its kind and bytes 1 and 2 give the length of the attribute
     * block that findAttr scans. The fields read by readFieldInt follow that block.
     */
    public byte[] data;

    /**
     * A new box starts finished (dirtyLevel Short.MAX_VALUE), so layoutContent does nothing for it
     * until invalidate, resetChildMarks or propagateDirty lowers the mark. Each of the four
     * geometry arrays has 16 slots.
     */
    public LayoutBox() {
        this.children = null;
        this.childCount = 0;
        this.parent = null;
        this.data = null;
        this.dirtyLevel = Short.MAX_VALUE;
        this.children = new Object[16];
        // Each child slot starts at the sentinel (1 << 12) - 1 for x and (1 << 20) - 1 for y,
        // which isUnplaced, hasLinkedRefs and paintSelf read as "no position yet". Width and height
        // use the same sentinels until layout stores real sizes.
        this.childX = new short[16];    StringUtil.fill(this.childX, (short)((1 << 12) - 1));
        this.childY = new int[16];       StringUtil.fill(this.childY, (1 << 20) - 1);
        this.childW = new short[16];StringUtil.fill(this.childW, (short)((1 << 12) - 1));
        this.childH = new int[16];    StringUtil.fill(this.childH, (1 << 20) - 1);
    }

    /**
     * Lowers dirtyLevel to depth on this box, then walks up and lowers each ancestor's mark to the
     * index its child on the path has in it. A mark is never raised. Example: propagateDirty(3) on
     * a box that is child 5 of its parent sets this box to at most 3 and the parent to at most 5.
     */
    public final void propagateDirty(int depth) {
        LayoutBox n = this;
        int minDepth = depth;
        while (true) {
            if (minDepth < n.dirtyLevel) n.dirtyLevel = (short)minDepth;
            if (n.parent == null) break;
            // The index is read before moving up, so each ancestor is marked with the position of
            // the subtree below it rather than with the original depth.
            minDepth = n.parent.indexOfChild(n);
            n = n.parent;
        }
    }

    /**
     * Sets dirtyLevel to 0 on this box (only when it is above 0) and on every LayoutBox below it,
     * depth first, so the whole subtree is laid out again on the next pass. Byte[] children have
     * no mark of their own and are not touched.
     */
    public final void resetChildMarks(Object skipChild) {
        if (this.dirtyLevel > 0) this.dirtyLevel = 0;
        for (int k = 0; k < this.childCount; k++) {
            if (this.children[k] instanceof LayoutBox) {
                ((LayoutBox)this.children[k]).dirtyLevel = 0;
                ((LayoutBox)this.children[k]).resetChildMarks(skipChild);
            }
        }
    }

    /**
     * Marks this box, all its ancestors and all its descendants for layout. propagateDirty lowers
     * the ancestors' marks to the path indices first, then resetChildMarks clears this subtree
     * down to 0.
     */
    public final void invalidate() {
        propagateDirty(0);
        resetChildMarks(null);
    }

    /**
     * True when this box holds a finished layout: nothing in it is marked to be laid out again.
     */
    public final boolean isActive() {
        return this.dirtyLevel == Short.MAX_VALUE;
    }

    /**
     * Drops the finished layout of this box and of every box below it, so that the next pass lays
     * them out again (used when a collapsible section is opened or closed).
     */
    public final void deactivate() {
        resetChildMarks(null);
    }

    /**
     * Identity search from the last child backward. Returns -1 when the object is not a child.
     * storeSize, setPosition, nodeWidth and the other slot readers index the arrays with this
     * result directly, so the box must really be a child of its parent.
     */
    public final int indexOfChild(Object child) {
        for (int k = this.childCount - 1; k >= 0; k--) {
            if (this.children[k] == child) return k;
        }
        return -1;
    }

    /**
     * Lays out this box's children within availW pixels. Lines are built in ctx.lineEntries and
     * placed by placeLine, block children are stacked vertically, and the final size is written
     * through storeSize. Flag 1 makes table cells ignore their CSS width and use the table
     * path; flag 2 stops applyLeafSize from being called on leaf children. Any exception cancels
     * the rest of the pass without reporting it, so a box can be left partly laid out.
     */
    public final void layoutContent(int availW, int flags, Board ctx) {
        try {
            // An already finished box is not laid out again. An empty one that still carries the
            // unplaced sentinels gets a zero rectangle at 0,0, so isUnplaced stops reporting it.
            if (this.dirtyLevel == Short.MAX_VALUE) {
                if (this.childCount <= 0 && isUnplaced()) storeBounds(ctx, 0, 0, 0, 0);
                return;
            }

            // A kind 33 box returns before its mark is cleared, so it stays marked and is skipped
            // again on every later pass.
            if (this.data[0] == 33) return;
            // The old mark is kept only for the Short.MIN_VALUE test below. Because the mark is
            // set to finished before any work, a box whose pass throws is still treated as
            // finished by the next call.
            short savedDirtyLevel = this.dirtyLevel;
            this.dirtyLevel = Short.MAX_VALUE;
            // Style index of this box, or -1 when its record has none. Every lookupStyle call with
            // -1 returns 0, so unstyled boxes get no margins, insets or CSS sizes.
            int attrIdx = findAttrOf(this.data);
            int layoutFlags = flags;
            int cssW = 0;
            // Horizontal margins and the left and right insets are resolved against availW, so
            // percentage values follow the width offered by the parent.
            int margin = leftMargin(this.data, ctx, availW) + rightMargin(this.data, ctx, availW);
            int borderExtra = leftInset(this.data, ctx, availW) + rightInset(this.data, ctx, availW);
            // The CSS width (property 42) is read only while flag 1 is clear, so under flag 1 this
            // box never takes its styled width here.
            if (attrIdx != -1 && !StringUtil.hasFlag(layoutFlags, 1)) cssW = lookupStyle(42, attrIdx, ctx, availW);
            int blockKind = displayKind(this, ctx);
            int target;
            // Kinds 37, 41 and 50 always take the shrink-to-fit width from measureWidths. Kind 50
            // also does so when flag 1 is clear. Every other kind takes its CSS width plus
            // borders, or fills availW minus the margins.
            if (((StringUtil.hasFlag(layoutFlags, 1)) || blockKind != 50)
                    && blockKind != 41 && blockKind != 37) {
                // Example: cssW 200 with borderExtra 6 gives a target of 206. With no CSS width,
                // availW 240 and margin 16 give 224.
                target = cssW > 0 ? cssW + borderExtra : availW - margin;
            } else {
                // Element 0 of measureWidths is the widest single line of the content, including
                // this box's margins and insets, and serves as the shrink-to-fit width.
                target = measureWidths(ctx, availW, true, false)[0];
                // Flag 2 keeps children from being resized again by applyLeafSize once the
                // preferred width has already been measured.
                layoutFlags |= 2;
            }
            // The width never exceeds the room left after the margins and never falls below 0.
            // Example: availW 240, margin 10 and target 304 give newW 230.
            int newW = Math.max(0, Math.min(availW - margin, target));
            int childFlags = layoutFlags;
            // The width is stored before the children are laid out, together with the height
            // currently in the slot, so nodeWidth of this box already returns newW while the pass
            // runs.
            storeSize(ctx, newW, nodeHeight(this, ctx));
            // Every normal pass starts at child 0, whatever index the saved mark held. Only
            // Short.MIN_VALUE moves the start past any child count, which leaves just the final
            // flush and the size update.
            int startI = savedDirtyLevel == (short)(Short.MIN_VALUE) ? Short.MAX_VALUE : 0;
            int lineHeight = (attrIdx != -1) ? lookupStyle(12, attrIdx, ctx, 0) : 0;
            // Without a positive line-height (property 12), the line height is 1.2 times the font
            // height, rounded to nearest. A 15 px font gives (180 + 9) / 10 = 18, and a 16 px font
            // gives (192 + 9) / 10 = 20.
            if (lineHeight <= 0) lineHeight = (StringUtil.fontHeight(fontOf(ctx, attrIdx)) * 12 + 9) / 10;
            int textPos = -1;
            // Content starts below the top inset, and y grows downward as lines and blocks are
            // placed.
            int y = topInset(this.data, ctx);
            int leftOff = leftInset(this.data, ctx, availW), rightOff = rightInset(this.data, ctx, availW);
            int lineStart = leftOff;
            // lineW is the inner width between the left and right insets. The character check
            // below can widen it when even one character does not fit.
            int lineW = newW - leftOff - rightOff;
            char[] textChars = null;
            int font = 0;
            // firstEntry marks where this box's own entries start in the shared ctx.lineEntries vector.
            // Entries below it belong to enclosing boxes, and placeLine only touches entries
            // from firstEntry onward.
            int firstEntry = ctx.lineEntries.size();
            // lineRight is the room still free on the current line. It shrinks as items are added
            // and is reset to lineW after each placeLine flush.
            int lineRight = lineW;
            int i = startI;
            // i advances only when a child is finished. A text child stays at the same index
            // across the iterations that produce its successive line segments.
            while (i < this.childCount) {
                byte[] childData = Board.childAt(this, i);
                // Records that Board.isLayoutKind rejects take no part in layout and keep whatever
                // geometry their slots already hold.
                if (!Board.isLayoutKind(childData[0])) {
                    i++;
                    continue;
                }
                int childAttr = findAttrOf(childData);
                int childKind;
                // Children of kinds 37, 41 and 50 take their horizontal margins, resolved against
                // lineW, out of the free room of the current line.
                if ((childKind = displayKind(this.children[i], ctx)) == 37
                        || childKind == 41 || childKind == 50) {
                    lineRight = lineRight - leftMargin(childData, ctx, lineW) - rightMargin(childData, ctx, lineW);
                }
                // Leaf records get their own size (from an image, CSS or a button label) before
                // placement, unless flag 2 shows that a measuring pass has already done it.
                if ((this.children[i] instanceof byte[]) && !StringUtil.hasFlag(childFlags, 2)) {
                    applyLeafSize(childData, i, lineW, ctx);
                }
                switch (childData[0]) {
                    // Text records. Kind 0 is text stored as one rectangle and kind 32 is text
                    // whose lines are stored as per-line arrays. Both are wrapped here one segment
                    // at a time, and storeLines switches a record between the two kinds.
                    case 0:
                    case 32: {
                        int[] bounds = new int[4];
                        // textChars is null when a new text child begins. The string is loaded
                        // once and reused across the iterations that produce its segments, and
                        // textPos marks where the next segment starts.
                        if (textChars == null) {
                            textChars = textOf(childData, ctx).toCharArray();
                            textPos = 0;
                            font = fontOf(ctx, childAttr);
                        }
                        int insetL = leftInset(childData, ctx, lineW), insetR = rightInset(childData, ctx, lineW);
                        // If even the next character does not fit the current line width, the
                        // line is widened to the full inner width of the box, or further to hold
                        // that character and the borders. This prevents an endless loop of empty
                        // lines.
                        if (lineW - insetL - insetR < StringUtil.charWidth(font, textChars[textPos])) {
                            lineRight = lineW = Math.max(availW - leftOff - rightOff,
                                    insetL + insetR + StringUtil.charWidth(font, textChars[textPos]));
                        }
                        // Not even the text's insets fit in the free room, so the current line is
                        // flushed and the text continues on a fresh line.
                        if (lineRight <= insetL + insetR) {
                            y = placeLine(ctx, y, lineStart, lineW, lineHeight, lineRight, firstEntry);
                            lineRight = lineW;
                        }
                        // The full line width goes into ctx.cursor[2] before the call. Afterwards
                        // the code reads ctx.cursor[2] as the width taken by the segment produced.
                        ctx.cursor[2] = lineW;
                        // The result is handled in three ways below: a value past textPos means a
                        // segment was produced, -1 drops the rest of this text child, and anything
                        // else means nothing fit.
                        int wrapResult = StringUtil.wrapText(textChars, textPos, lineRight - insetL - insetR, font,
                                ctx.cursor);
                        // A word cut at the end of a line that already holds something goes
                        // whole to the next line (no progress: the line is flushed below).
                        if (wrapResult > textPos && wrapResult < textChars.length && ctx.lineEntries.size() > firstEntry
                                && textChars[wrapResult - 1] > ' ' && textChars[wrapResult] > ' ') wrapResult = textPos;
                        // Progress was made. The segment is recorded in lineItems as {bounds, end
                        // char index} and later stored by storeLines.
                        if (wrapResult > textPos) {
                            // bounds[0] and bounds[1] stay 0 here. placeLine writes them later,
                            // because it receives this same array object through the entry queued
                            // in lineEntries.
                            textPos = wrapResult;
                            ctx.cursor[2] += insetL + insetR;
                            bounds[2] = ctx.cursor[2];
                            bounds[3] = StringUtil.fontHeight(font);
                            ctx.lineItems.addElement(new Object[]{bounds, new Integer(textPos)});
                            // More text remains. This segment is queued as a four-element entry
                            // (record, bounds, child index, segment index), the line is flushed
                            // with the room left after it, and the loop repeats with the same
                            // child.
                            if (textPos < textChars.length) {
                                ctx.lineEntries.addElement(new Object[]{childData, ((Object[])ctx.lineItems.lastElement())[0], new Integer(i), new Integer(ctx.lineItems.size() - 1)});
                                y = placeLine(ctx, y, lineStart, lineW, lineHeight, lineRight - ctx.cursor[2], firstEntry);
                                lineRight = lineW;
                                continue;
                            }
                            // Last segment of the child. storeLines turns the collected segments
                            // into either a plain size or per-line arrays before the entry is
                            // queued, and lineItems is then cleared for the next text child.
                            Vector vec;
                            Object[] entry;
                            // A text spanning several lines keeps the index of its last segment as
                            // a fourth element. placeLine reads it as entry[3] for kind 32.
                            if (storeLines(ctx, i, childData)) {
                                vec = ctx.lineEntries;
                                Object[] arr = new Object[4];
                                arr[0] = childData;
                                arr[1] = bounds;
                                arr[2] = new Integer(i);
                                entry = arr;
                                arr[3] = new Integer(ctx.lineItems.size() - 1);
                            } else {
                                vec = ctx.lineEntries;
                                Object[] arr2 = new Object[3];
                                arr2[0] = childData;
                                arr2[1] = bounds;
                                entry = arr2;
                                arr2[2] = new Integer(i);
                            }
                            vec.addElement(entry);
                            textChars = null;
                            i++;
                            ctx.lineItems.removeAllElements();
                            // The last segment stays on the open line, so the inline items that
                            // follow continue after it on the same row.
                            lineRight -= ctx.cursor[2];
                            continue;
                        }
                        // -1 drops the remaining text of this child. Segments already queued keep
                        // their entries.
                        if (wrapResult == -1) {
                            textChars = null;
                            ctx.lineItems.removeAllElements();
                            i++;
                            continue;
                        }
                        // Nothing fit. The free room is set to 0, so the next iteration flushes
                        // the line at the check above and retries the same position on an empty
                        // line.
                        lineRight = 0;
                        continue;
                    }
                    // Kind 2 ends the current line. Flushing is harmless when nothing is pending,
                    // because placeLine then returns y unchanged.
                    case 2:
                        y = placeLine(ctx, y, lineStart, lineW, lineHeight, lineRight, firstEntry);
                        lineRight = lineW;
                        i++;
                        continue;
                    default: {
                        // Kind 25 records marked by setHidden are skipped and keep their old
                        // geometry. measureWidths and paintSelf skip hidden kind 25 boxes in the
                        // same way.
                        if (childData[0] == 25 && isHiddenTag(childData)) {
                            i++;
                            continue;
                        }
                        // Nested boxes are laid out at the inner line width before they are
                        // placed, so their stored size is known when they are stacked or put on a
                        // line.
                        if (this.children[i] instanceof LayoutBox) {
                            // A block (kind 38) ends any open line first, so it starts on its own
                            // row.
                            if (childKind == 38) {
                                y = placeLine(ctx, y, lineStart, lineW, lineHeight, lineRight, firstEntry);
                                lineRight = lineW;
                            }
                            // A table (kind 19) under flag 1 first tries layoutColumns. The general
                            // layout runs only when that returns false, for example when the
                            // columns cannot fit.
                            if (childData[0] != 19 || !StringUtil.hasFlag(childFlags, 1) || !((LayoutBox)this.children[i]).layoutColumns(lineW, childFlags, ctx)) ((LayoutBox)this.children[i]).layoutContent(lineW, childFlags, ctx);
                        }
                        // Block placement. The top margin is added only when the previous child is
                        // not a box, because between two boxes the gap below the first box already
                        // took the larger of the two margins.
                        if (childKind == 38) {
                            if (i == 0 || !(this.children[i - 1] instanceof LayoutBox)) y += topMargin(childData, ctx);
                            int leftOffset = -1;
                            if (childAttr != -1) {
                                int unit = ctx.styles.unitOf(childAttr, 25);
                                int value = ctx.styles.get(childAttr, 25);
                                // Keyword value 1 for property 25 centers the block: lineW 200 and
                                // a child 120 wide give (200 - 120) >> 1 = 40. Any other value is
                                // resolved as a length against lineW.
                                leftOffset = unit == CssStyle.UNIT_KEYWORD && value == 1 ? lineW - this.childW[i] >> 1 : lookupStyle(25, childAttr, ctx, lineW);
                            }
                            // -1 means the child has no style, and the block then sits at the
                            // line's left edge.
                            setChildPos(i, leftOffset == -1 ? lineStart : lineStart + leftOffset, y);
                            int bottom = y + this.childH[i];
                            int bottomEdge = bottomMargin(childData, ctx);
                            // Adjacent vertical margins collapse. A bottom margin of 10 followed
                            // by a next box with top margin 6 gives a gap of 10, not 16.
                            if (i + 1 < this.childCount && (this.children[i + 1] instanceof LayoutBox)) {
                                bottomEdge = Math.max(bottomEdge, topMargin(((LayoutBox)this.children[i + 1]).data, ctx));
                            }
                            y = bottom + bottomEdge;
                        } else {
                            // Everything else joins the current line as an inline item, using the
                            // width and height already stored in its slot.
                            int[] inlineDims = new int[4];
                            short inlineW = this.childW[i];
                            inlineDims[2] = inlineW;
                            inlineDims[3] = this.childH[i];
                            // An item wider than the free room starts a new line first. An item
                            // wider than the whole line still goes onto that new line and
                            // overflows it.
                            if (inlineW > lineRight) {
                                y = placeLine(ctx, y, lineStart, lineW, lineHeight, lineRight, firstEntry);
                                lineRight = lineW;
                            }
                            // Entries of three elements carry (record, dims, child index).
                            // placeLine fills dims[0] and dims[1] and writes them back into this
                            // child's slots.
                            ctx.lineEntries.addElement(new Object[]{childData, inlineDims, new Integer(i)});
                            // A zero or negative width leaves the free room unchanged.
                            if (inlineW > 0) lineRight -= inlineW;
                        }
                        i++;
                        int imgFlags;
                        // A sized kind whose load flags 1 and 2 are both clear, while
                        // AppConfig.imageMode is non-zero and ctx.flags has flag 32, marks this
                        // box dirty again from the next child index. The box therefore stays
                        // unfinished and a later call lays it out again.
                        if (Board.isSizedKind(childData[0]) && AppConfig.imageMode != 0 && !StringUtil.hasFlag(imgFlags = Board.flagsOf(childData), 1) && !StringUtil.hasFlag(imgFlags, 2) && StringUtil.hasFlag(ctx.flags, 32)) {
                            propagateDirty(i);
                        }
                        continue;
                    }
                }
            }
            // The last open line is flushed, and its bottom becomes the content height.
            int contentBottom = placeLine(ctx, y, lineStart, lineW, lineHeight, lineRight, firstEntry);
            // Properties 40 and 32 are added, the latter only when property 36 is non-zero. They
            // mirror the pairs that topInset reads for the top edge.
            int totalH = contentBottom + (attrIdx != -1 ? lookupStyle(40, attrIdx, ctx, 0) + (ctx.styles.get(attrIdx, 36) == 0 ? 0 : lookupStyle(32, attrIdx, ctx, 0)) : 0);
            // A CSS height (property 43) acts as a minimum: content 50 px high in a box styled 80
            // px high gives 80.
            if (attrIdx != -1) totalH = Math.max(totalH, ctx.styles.resolve(attrIdx, 43, 0));
            // Final size. storeSize writes it into the parent's slot, or into the root size for
            // the root.
            storeSize(ctx, newW, totalH);
        } catch (Exception e) {
            // layout errors are ignored
        }
    }

    /**
     * Works out the size of one leaf child and stores it only when useCSS is true at the end.
     * Otherwise the slot keeps its current size. Kind 2 and no-layout kinds are left alone.
     */
    private void applyLeafSize(byte[] data, int idx, int availW, Board ctx) {
        if (Board.isNoLayout(data[0]) || data[0] == 2) return;
        // useCSS starts from hasLinkedRefs. For most kinds that means the child still carries an
        // unplaced sentinel, so a child never placed always gets a size stored.
        boolean useCSS = hasLinkedRefs(ctx, idx);
        int w = this.childW[idx];
        int h = this.childH[idx];
        int attrIdx = findAttrOf(data);
        int cssW = lookupStyle(42, attrIdx, ctx, availW);
        int cssH = lookupStyle(43, attrIdx, ctx, 0);
        // Sized kinds lacking either a CSS width or a CSS height take their size from image data.
        // All other cases use the style branch below.
        if (Board.isSizedKind(data[0]) && (cssW == 0 || cssH == 0)) {
            try {
                // Field 0 of the image fields (kind 3) or the image button fields is the image
                // reference used to look up size data.
                int imageId = readFieldInt(data, data[0] == 3 ? Board.imageFields : Board.imageButtonFields, 0);
                int imgFlags = Board.flagsOf(data);
                // Sizing goes ahead only when flags 1 and 2 are both clear. Otherwise the slot
                // keeps its size.
                if (!StringUtil.hasFlag(imgFlags, 1) && !StringUtil.hasFlag(imgFlags, 2)) {
                    int[] imgSize = null;
                    byte[] cachedData;
                    // When the factory has size data, the intrinsic image size is used, the size
                    // is always stored, and Board.clearFlag is called on the record.
                    if ((cachedData = ctx.factory.sizeData(imageId)) != null) {
                        imgSize = StringUtil.imageSize(cachedData);
                        useCSS = true;
                        Board.clearFlag(data);
                    } else if (hasLinkedRefs(ctx, idx)) {
                        // No size data yet and the child is still unplaced, so a placeholder is
                        // sized. Without alt text it is 18 by 14. With alt text it is the text
                        // width plus 18, capped at half of ctx.maxWidth, and at least 14 high.
                        // Example: alt text 60 px wide gives 78.
                        imgSize = new int[2];
                        String altText = StringUtil.readString(data,
                                readFieldInt(data, data[0] == 3 ? Board.imageFields : Board.imageButtonFields, 1));
                        if (StringUtil.isEmpty(altText)) {
                            imgSize[0] = 18;
                            imgSize[1] = 14;
                        } else {
                            byte font = StringUtil.getFont(0, 8);
                            imgSize[0] = Math.min(StringUtil.stringWidth(font, altText) + 18, ctx.maxWidth / 2);
                            imgSize[1] = Math.max(14, StringUtil.fontHeight(font));
                        }
                    }
                    // A size with a zero or negative side is ignored, and w and h keep the slot's
                    // values.
                    if (imgSize != null && imgSize[0] > 0 && imgSize[1] > 0) {
                        w = imgSize[0];
                        h = imgSize[1];
                    }
                }
            } catch (Exception cacheEx) {
            }
        } else {
            // A percentage CSS width always forces a stored size, since its pixel value follows
            // availW.
            if (attrIdx != -1 && ctx.styles.unitOf(attrIdx, 42) == CssStyle.UNIT_PERCENT) useCSS = true;
            // hPad adds properties 41 and 39 (the inner parts of leftInset and rightInset, without
            // borders). hMargin adds the outer edges, properties 25 and 23.
            int hPad = lookupStyle(41, attrIdx, ctx, availW) + lookupStyle(39, attrIdx, ctx, availW);
            int hMargin = lookupStyle(25, attrIdx, ctx, availW) + lookupStyle(23, attrIdx, ctx, availW);
            if (useCSS) {
                if (cssW > 0) {
                    // Example: cssW 100 and hPad 8 give 108, which is then capped at availW -
                    // hMargin.
                    w = cssW + hPad;
                }
                // The width is capped by the room left after the outer horizontal edges (properties
                // 25 and 23, the pair used for horizontal margins elsewhere).
                w = Math.min(w, availW - hMargin);
                if (cssH > 0) {
                    // The CSS height is extended by properties 38 and 40, the vertical
                    // counterparts of hPad.
                    h = cssH + lookupStyle(38, attrIdx, ctx, availW) + lookupStyle(40, attrIdx, ctx, availW);
                }
            }
            // Button: minimum size based on text
            if (data[0] == 13) {
                // A styled button whose property 51 is negative gets at least its label width plus
                // 10 and its font height plus 6, or its CSS size when that is larger. The result
                // is kept only when useCSS is true.
                String label = ctx.source.labelOf(data);
                if (attrIdx != -1) {
                    int btnFont = fontOf(ctx, attrIdx);
                    if (ctx.styles.get(attrIdx, 51) < 0) {
                        w = Math.max(cssW, StringUtil.stringWidth(btnFont, label) + 10);
                        h = Math.max(cssH, StringUtil.fontHeight(btnFont) + 6);
                    }
                }
            }
            // Once a sized kind has a positive size, Board.clearFlag is called on its record.
            if (Board.isSizedKind(data[0]) && w > 0 && h > 0) {
                Board.clearFlag(data);
            }
        }
        // Both branches store their size only here.
        if (useCSS) setChildSize(idx, w, h);
    }

    /**
     * Lays out a table (kind 19) by columns and returns true. It returns false before placing
     * anything when there are no rows or columns, or when the column minimums do not fit
     * effectiveW, and layoutContent then uses its general path. Each colInfo row from collectTable
     * holds {max width, min width, percent, fixed width} for one column.
     */
    private boolean layoutColumns(int availW, int flags, Board ctx) {
        int tableAttr = findAttrOf(this.data);
        Object[] tableData = collectTable(ctx, availW);
        Object[][][] tableGrid = (Object[][][]) tableData[0];
        int[][] colInfo = (int[][]) tableData[1];
        LayoutBox[] rowBoxes = (LayoutBox[]) tableData[2];
        int rowCount = ((int[]) tableData[3])[0];
        int colCount = ((int[]) tableData[3])[1];
        if (rowCount <= 0 || colCount <= 0) return false;
        int[] colWidths = new int[colCount];
        int tableLeft = leftInset(this.data, ctx, availW), tableRight = rightInset(this.data, ctx, availW);
        // Both outer edges, the borders and the padding are subtracted.
        int effectiveW = availW - leftMargin(this.data, ctx, availW) - rightMargin(this.data, ctx, availW) - tableLeft - tableRight;
        // targetW is the CSS table width capped at effectiveW. It is 0 when the table has no
        // width.
        int targetW = Math.min(lookupStyle(42, tableAttr, ctx, availW), effectiveW);
        int tableW = 0;
        // Column sums: sumMin over all minimums, sumPct over accepted percentages, sumFixed over
        // fixed widths, autoMin and autoMax over the remaining auto columns, and sumMax and
        // sumMinNonPct over all non-percent columns.
        int sumMin = 0, sumPct = 0, sumFixed = 0, autoMin = 0, autoMax = 0;
        int pctSpace = 0, extra = 0;
        boolean useMax = false;
        boolean minOnly = false;
        int sumMax = 0, sumMinNonPct = 0;
        for (int ci = 0; ci < colCount; ci++) {
            sumMin += colInfo[ci][1];
            // Percent columns are accepted in order while the total stays at most 100. A column
            // that would push it over loses its percentage and counts as fixed or auto. Example:
            // 60% then 50% keeps the 60 and drops the 50.
            if (colInfo[ci][2] > 0 && sumPct <= 100 - colInfo[ci][2]) {
                sumPct += colInfo[ci][2];
            } else {
                if (colInfo[ci][2] > 0) {
                    colInfo[ci][2] = 0;
                }
                sumMax += colInfo[ci][0];
                sumMinNonPct += colInfo[ci][1];
                if (colInfo[ci][3] > 0) {
                    sumFixed += colInfo[ci][3];
                } else {
                    autoMin += colInfo[ci][1];
                    autoMax += colInfo[ci][0];
                }
            }
        }
        // Even the minimum widths do not fit, so the general layout path takes over.
        if (sumMin > effectiveW) return false;
        // A CSS width above the minimum sum is used as is. A CSS width at or below it collapses
        // every column to its minimum (minOnly).
        if (sumMin < targetW && targetW > 0) {
            tableW = targetW;
        } else if (targetW > 0) {
            minOnly = true;
            tableW = sumMin;
        }
        if (!minOnly) {
            int usable;
            if (sumPct != 0) {
                if (tableW == 0) {
                    int needed;
                    // With no CSS width, the table is made just wide enough for the non-percent
                    // columns to get their max widths as their share: the ceiling of sumMax * 100
                    // / (100 - sumPct). Example: sumMax 100 and sumPct 40 give (10000 + 59) / 60 =
                    // 167. The width is capped at effectiveW, and 100% in total uses effectiveW.
                    tableW = sumPct != 100 && (needed = (sumMax * 100 + 99 - sumPct) / (100 - sumPct)) < effectiveW ? needed : effectiveW;
                }
                // usable is the space for the non-percent columns, at least their minimum sum, and
                // the rest goes to the percent columns. Example: tableW 200 with 40% gives usable
                // 120 and pctSpace 80.
                if ((usable = tableW * (100 - sumPct) / 100) < sumMinNonPct) {
                    usable = sumMinNonPct;
                }
                pctSpace = tableW - usable;
            } else {
                if (tableW == 0) {
                    // Without percentages the table takes the auto max widths plus the fixed
                    // widths, or effectiveW when that sum is not smaller.
                    tableW = autoMax + sumFixed < effectiveW ? autoMax + sumFixed : effectiveW;
                }
                usable = tableW;
            }
            // Three cases: everything fits at max width (useMax, and extra is the leftover), the
            // auto columns fit at min width (extra is the room above their minimums), or the fixed
            // columns must shrink.
            if (autoMax + sumFixed <= usable) {
                useMax = true;
                extra = usable - autoMax - sumFixed;
            } else if (autoMin + sumFixed <= usable) {
                extra = usable - autoMin - sumFixed;
            } else {
                // Fixed columns give up the shortage in proportion to their width, each time
                // against what is left, so rounding settles on the last one. Example: fixed 100
                // and 50 with shortage 30: the first loses 30 * 100 / 150 = 20 (to 80), then the
                // second loses 10 * 50 / 50 = 10 (to 40).
                int shortage = autoMin + sumFixed - usable;
                for (int i = 0; i < colCount; i++) {
                    if (colInfo[i][3] > 0) {
                        int takeFromFixed = shortage * colInfo[i][3] / sumFixed;
                        sumFixed -= colInfo[i][3];
                        colInfo[i][3] -= takeFromFixed;
                        shortage -= takeFromFixed;
                    }
                }
                extra = 0;
            }
        }
        // Per-column widths. The percent and auto shares each subtract every column's part from
        // their running totals, so rounding leftovers end up in the last column of each group.
        for (int i = 0; i < colCount; i++) {
            if (minOnly) {
                colWidths[i] = colInfo[i][1];
            } else if (colInfo[i][2] > 0) {
                // Example: pctSpace 200 with percents 30 and 20: the first gets 200 * 30 / 50 =
                // 120, leaving 80 and 20, so the second gets 80. A share below the column minimum
                // is raised to that minimum.
                colWidths[i] = pctSpace * colInfo[i][2] / sumPct;
                colWidths[i] = Math.max(colInfo[i][1], colWidths[i]);
                pctSpace -= colWidths[i];
                sumPct -= colInfo[i][2];
            } else if (colInfo[i][3] > 0) {
                // A fixed column takes its fixed width, possibly reduced by the shrinking step
                // above.
                colWidths[i] = colInfo[i][3];
            } else {
                // Auto columns start at their max or min width and receive extra in proportion to
                // their max-minus-min range. Example: extra 30 over ranges 20 and 10 gives the
                // first 30 * 20 / 30 = 20 and the second 10 * 10 / 10 = 10.
                colWidths[i] = colInfo[i][useMax ? 0 : 1];
                if (autoMax != autoMin) {
                    int share = extra * (colInfo[i][0] - colInfo[i][1]) / (autoMax - autoMin);
                    colWidths[i] += share;
                    extra -= share;
                    autoMax -= colInfo[i][0];
                    autoMin -= colInfo[i][1];
                } else if (colInfo[i][0] != colInfo[i][1] && extra > 0) {
                    // When the remaining ranges sum to zero, the first column whose max and min
                    // differ takes all of the extra.
                    colWidths[i] += extra;
                    extra = 0;
                }
            }
        }
        // Vertical pass. y starts below the table's top inset and advances by each row's height.
        int topEdge = topInset(this.data, ctx);
        int y = topEdge;
        int rowIdx = 0;
        for (int ri = 0; ri < this.childCount; ri++) {
            // Children other than rows (kind 20) keep their x and get the current y, except kind
            // 32 text, whose slots hold array indices. Each of them moves y down by its height.
            if (!(this.children[ri] instanceof LayoutBox) || ((LayoutBox) this.children[ri]).data[0] != 20) {
                if (Board.childAt(this, ri)[0] != 32) {
                    setChildPos(ri, this.childX[ri], y);
                }
                y += childHeight(ctx, this, ri);
                continue;
            }
            // hAccum is the x of the next cell within the row, and col is the grid column where it
            // starts.
            int rowHeight = 0, hAccum = 0, col = 0;
            rowBoxes[rowIdx].setPosition(tableLeft, y);
            LayoutBox rowBox = (LayoutBox) this.children[ri];
            for (int ci = 0; ci < rowBox.childCount; ci++) {
                // Non-cell children of a row get the unplaced sentinels, so they count as
                // unplaced.
                if (!(rowBox.children[ci] instanceof LayoutBox) || ((LayoutBox) rowBox.children[ci]).data[0] != 21) {
                    rowBox.setChildPos(ci, 4095, (1 << 20) - 1);
                    continue;
                }
                int colSpanCount = 1, rowSpan = 1;
                // The grid, not the row's child list, decides which cell occupies column col, and
                // the grid slot's second element supplies its span pair.
                LayoutBox cellBox = (LayoutBox) tableGrid[rowIdx][col][0];
                if (cellBox != null) {
                    colSpanCount = ((int[]) tableGrid[rowIdx][col][1])[1];
                    rowSpan = ((int[]) tableGrid[rowIdx][col][1])[0];
                }
                // A cell is as wide as the sum of the column widths it spans, and it is laid out
                // at that width.
                int cellWidth = 0;
                for (int exp = 0; exp < colSpanCount; exp++) {
                    cellWidth += colWidths[col + exp];
                }
                if (cellBox != null) {
                    cellBox.setPosition(hAccum, 0);
                    cellBox.layoutContent(cellWidth, flags, ctx);
                    // Only cells spanning a single row set the row height here. Taller spans are
                    // handled in the loop below.
                    if (rowSpan == 1) {
                        rowHeight = Math.max(rowHeight, nodeHeight(cellBox, ctx));
                    }
                }
                // The same row child is processed again at the next column when the grid holds a
                // different cell at this column, or when the slot is empty but marked with this
                // table by a row span.
                if (rowBox.children[ci] != cellBox && cellBox != null || cellBox == null && tableGrid[rowIdx][col][1] == this) {
                    ci--;
                }
                hAccum += cellWidth;
                col += colSpanCount;
            }
            int rowXPos = tableLeft + hAccum;
            // Second pass over the grid row: each cell is stretched to the row height and its
            // content shifted for vertical alignment.
            for (int i = 0; i < colCount; i++) {
                LayoutBox cell = (LayoutBox) tableGrid[rowIdx][i][0];
                if (cell == null) continue;
                int cellAttr = findAttrOf(cell.data);
                int cellHeight = nodeHeight(cell, ctx);
                int rowSpan = ((int[]) tableGrid[rowIdx][i][1])[0];
                int spannedHeight = 0;
                int ownHeight = 0;
                // A cell spanning several rows is stored in the last row of its span. The heights
                // of the rows above are taken from the first cell found in each, and the row
                // height is raised so the whole span fits.
                if (rowSpan > 1) {
                    for (int r = 1; r < rowSpan; r++) {
                        for (int k = 0; k < colCount; k++) {
                            if (tableGrid[rowIdx - r][k][0] != null) {
                                spannedHeight += nodeHeight((LayoutBox) tableGrid[rowIdx - r][k][0], ctx);
                                break;
                            }
                        }
                    }
                    // Example: a cell 100 high spanning 2 rows, above which sits a row whose first
                    // cell is 30 high, with this row at 40: ownHeight = max(70, 40) = 70, and
                    // rowHeight becomes 100 while this cell is aligned.
                    ownHeight = Math.max(cellHeight - spannedHeight, rowHeight);
                    rowHeight = ownHeight + spannedHeight;
                }
                if (cellHeight != rowHeight) {
                    int valign = 115;
                    if (cellAttr != -1) valign = ctx.styles.get(cellAttr, 60);
                    int shift = 0;
                    // Vertical alignment: 115 (the default for a cell without style) and 111
                    // center the content, 58 moves it to the bottom, and any other value leaves it
                    // at the top. Example: a row of 40 and a cell of 30, centered, give a shift of
                    // 5.
                    if (valign != 115 && valign != 111) {
                        if (valign == 58) {
                            shift = rowHeight - cellHeight;
                        }
                    } else {
                        shift = rowHeight - cellHeight >> 1;
                    }
                    for (int ri2 = 0; ri2 < cell.childCount; ri2++) {
                        byte[] childRow = Board.childAt(cell, ri2);
                        if (!Board.isLayoutKind(childRow[0]) || childRow[0] == 2) continue;
                        // Wrapped text is shifted line by line in its y array, because its slot
                        // holds an index instead of a y.
                        if (childRow[0] == 32) {
                            short[] lineXs = cell.getLineXs(ri2, ctx);
                            int[] lineYs = cell.getLineYs(ri2, ctx);
                            if (lineXs != null && lineXs.length > 0) {
                                for (int k = 0; k < lineXs.length; k++) {
                                    lineYs[k] += shift;
                                }
                            }
                        } else {
                            cell.setChildPos(ri2, cell.childX[ri2], cell.childY[ri2] + shift);
                        }
                    }
                    // The cell is stretched to the row height so its background covers the whole
                    // row.
                    cell.storeSize(ctx, nodeWidth(cell, ctx), rowHeight);
                }
                // The row that owns a spanning cell gets the full span height, and the loop
                // continues with this row's own height.
                if (rowSpan > 1) {
                    cell.parent.storeSize(ctx, nodeWidth(cell.parent, ctx), rowHeight);
                    rowHeight = ownHeight;
                }
            }
            y += rowHeight;
            // Each row is sized to the total width of its cells and its final height.
            rowBoxes[rowIdx++].storeSize(ctx, rowXPos - tableLeft, rowHeight);
        }
        // The table height adds topEdge once more below the last row, so the bottom spacing equals
        // the top inset. The width is tableW plus the left and right insets.
        storeSize(ctx, tableW + tableLeft + tableRight, y + topEdge);
        return true;
    }

    /**
     * Builds the table grid in two passes and returns {grid, colInfo, rowBoxes, {rowCount,
     * colCount}}. Rows are the direct children of kind 20 and cells are their children of kind 21.
     * Field 0 of a cell is a column span when positive and a row span marker when negative. Each
     * grid slot is {cell, {rowSpan, colSpan}}, or has this table as its second element when a row
     * span covers it.
     */
    private Object[] collectTable(Board ctx, int availW) {
        int rowCount = 0;
        int colCount = 0;
        int rowStart = 0;
        int widthUnit = 0;
        int widthValue = 0;
        int openRowSpans = 0;
        // First pass: counts rows and the widest row in columns. Each negative span adds one open
        // span that also widens the following rows, and one open span is dropped after every row.
        for (int i = 0; i < this.childCount; i++) {
            if (!(this.children[i] instanceof LayoutBox) || ((LayoutBox) this.children[i]).data[0] != 20) {
                continue;
            }
            rowCount++;
            int currentCols = 0;
            LayoutBox rowBox = (LayoutBox) this.children[i];
            for (int j = 0; j < rowBox.childCount; j++) {
                if (!(rowBox.children[j] instanceof LayoutBox) || ((LayoutBox) rowBox.children[j]).data[0] != 21) {
                    continue;
                }
                int colSpan = readFieldInt(((LayoutBox) rowBox.children[j]).data, Board.cellFields, 0);
                int spanWidth = 1;
                if (colSpan > 0) {
                    spanWidth = colSpan;
                } else if (colSpan < 0) {
                    openRowSpans++;
                }
                currentCols += spanWidth;
            }
            colCount = Math.max(colCount, currentCols + openRowSpans);
            if (openRowSpans > 0) openRowSpans--;
        }

        // Second pass: places each cell in the first free column of its target row and merges its
        // measured widths into colInfo.
        Object[][][] tableGrid = new Object[rowCount][colCount][2];
        int[][] colInfo = new int[colCount][4];
        LayoutBox[] rowBoxes = new LayoutBox[rowCount];

        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i] instanceof LayoutBox && ((LayoutBox) this.children[i]).data[0] == 20) {
                LayoutBox rowBox = (LayoutBox) this.children[i];
                rowBoxes[rowStart] = rowBox;
                int startIdx = 0;
                int repeat = 0;
                for (int j = 0; j < rowBox.childCount; j++) {
                    if (!(rowBox.children[j] instanceof LayoutBox) || ((LayoutBox) rowBox.children[j]).data[0] != 21) {
                        continue;
                    }
                    LayoutBox cellBox = (LayoutBox) rowBox.children[j];
                    int cellAttr;
                    if ((cellAttr = findAttrOf(cellBox.data)) != -1) {
                        widthUnit = ctx.styles.unitOf(cellAttr, 42);
                        widthValue = ctx.styles.get(cellAttr, 42);
                    }
                    int colSpan = 1;
                    int rowSpan = 1;
                    int span;
                    // A positive span is a column span. repeat counts the further columns the same
                    // cell must fill, and the cell is revisited for each of them.
                    if ((span = readFieldInt(cellBox.data, Board.cellFields, 0)) > 0) {
                        colSpan = span;
                        if (repeat == 0) repeat = colSpan;
                    } else if (span < 0) {
                        // A negative span keeps the row count in its low seven bits. Rows strictly
                        // between the first and last row of the span are marked with this table in
                        // the current column.
                        rowSpan = span & 0x7f;
                        for (int i0 = rowStart + 1; i0 < rowStart + rowSpan - 1; i0++) {
                            tableGrid[i0][startIdx][1] = this;
                        }
                    }
                    // Skips columns already taken in the target row, which is the last row of the
                    // span. A row-spanning cell is therefore stored there rather than in the row
                    // that owns it.
                    for (; tableGrid[rowStart + rowSpan - 1][startIdx][1] != null && startIdx < colCount; startIdx++) {
                    }
                    tableGrid[rowStart + rowSpan - 1][startIdx][0] = cellBox;
                    tableGrid[rowStart + rowSpan - 1][startIdx][1] = new int[]{rowSpan, colSpan};
                    // The cell is measured with styles applied, and its max and min widths are
                    // split evenly over its span. Example: a cell 120 wide spanning 3 columns
                    // raises each covered column's max to at least 40.
                    int[] cellDims = cellBox.measureWidths(ctx, availW, true, true);
                    colInfo[startIdx][0] = Math.max(colInfo[startIdx][0], cellDims[0] / colSpan);
                    colInfo[startIdx][1] = Math.max(colInfo[startIdx][1], cellDims[1] / colSpan);
                    // Percent widths are split by the span too: 60% over 2 columns records 30.
                    if (widthUnit == CssStyle.UNIT_PERCENT) {
                        colInfo[startIdx][2] = Math.max(colInfo[startIdx][2], widthValue / colSpan);
                    }
                    // A pixel width becomes the column's fixed width, but one narrower than the
                    // column's max content width is reset to 0. Without a pixel width, the third
                    // element of measureWidths (set for nested tables) serves as the fixed width.
                    if (widthUnit == CssStyle.UNIT_PX) {
                        colInfo[startIdx][3] = Math.max(colInfo[startIdx][3], widthValue / colSpan);
                        if (colInfo[startIdx][3] < colInfo[startIdx][0]) {
                            colInfo[startIdx][3] = 0;
                        }
                    } else if (cellDims[2] != 0) {
                        colInfo[startIdx][3] = Math.max(colInfo[startIdx][3], cellDims[2] / colSpan);
                    }
                    startIdx++;
                    // a spanning cell is visited again for each further column it covers
                    if (repeat > 0 && --repeat > 0) j--;
                }
                rowStart++;
            }
        }

        return new Object[]{tableGrid, colInfo, rowBoxes, new int[]{rowCount, colCount}};
    }

    /**
     * Aligns and places the pending line entries ctx.lineEntries[start .. size-1]: horizontally by
     * text-align, vertically by baseline or vertical-align. It then writes each entry's final
     * position into this box's slots and removes the entries. Returns the y below the line, or y
     * unchanged when there is nothing to place. On any exception it returns 0.
     */
    private int placeLine(Board ctx, int y, int x, int lineW, int rowHeight, int remaining, int start) {
        int shortage;
        int effectiveExtra;
        try {
            int end;
            // Nothing is pending for this box, so y comes back unchanged and callers can flush
            // without checking first.
            if ((end = ctx.lineEntries.size()) == 0 || start >= end) return y;
            // Default alignment is 59. Value 57 moves the line right by the free room and 8 moves
            // it by half the free room. Example: 40 px free with value 8 shifts the line by 20. A
            // line with no free room, or an empty one (remaining equal to lineW), keeps its x.
            int align = 59;
            int lineAttr;
            if ((lineAttr = findAttrOf(this.data)) != -1) align = ctx.styles.get(lineAttr, 16);
            if (remaining > 0 && remaining < lineW) {
                if (align == 57) {
                    x += remaining;
                } else if (align == 8) {
                    x += (remaining >> 1);
                }
            }
            // First pass: lays the items out left to right and finds the line height and the
            // reference item for baseline alignment.
            int valign = 111;
            int[] offsets = new int[end - start];
            int hi = 0;
            byte[] refItem = null;
            int refHeight = 0;
            int segment = -1;
            int fontPx = 0;
            int refLineHeight = 0;
            for (int i = start; i < end; i++) {
                Object[] entry = (Object[]) ctx.lineEntries.elementAt(i);
                byte[] itemData = (byte[]) entry[0];
                int[] rawPos = (int[]) entry[1];
                // For wrapped text the segment index comes from the entry's fourth element.
                if (itemData[0] == 32) {
                    segment = ((Integer) entry[3]).intValue();
                }
                int attrIdx = findAttrOf(itemData);
                fontPx = Math.max(fontPx, StringUtil.fontHeight(fontOf(ctx, attrIdx)));
                int itemLineHeight = lookupStyle(12, attrIdx, ctx, 0);
                // Cell kinds with vertical alignment 111 share a baseline. The item with the
                // largest line-height, or else the first one, becomes the reference, and its
                // height replaces the font height. Later items with no line-height, or the same
                // one as the reference, are flagged -1 and later start from offset 0, level with
                // it.
                if (Board.isCellKind(itemData[0])) {
                    valign = 111;
                    if (attrIdx != -1) valign = ctx.styles.get(attrIdx, 60);
                    if (valign == 111) {
                        if (itemLineHeight > rowHeight) {
                            refItem = itemData;
                            refHeight = rawPos[3];
                            rowHeight = itemLineHeight;
                            refLineHeight = itemLineHeight;
                        } else if (refItem == null) {
                            refItem = itemData;
                            refHeight = rawPos[3];
                            refLineHeight = itemLineHeight;
                        } else if (itemLineHeight <= 0 || itemLineHeight == refLineHeight) {
                            offsets[hi] = -1;
                        }
                    }
                } else if (end == 1 && (itemData[0] == 12 || rawPos[3] <= 5)) {
                    // A line holding the only entry in the whole vector, of kind 12 or at most 5
                    // px high, takes that item's height and ignores the font height.
                    rowHeight = rawPos[3];
                    fontPx = 0;
                } else if (itemLineHeight > rowHeight) {
                    rowHeight = itemLineHeight;
                }
                // Each item's x is the running x plus its left margin. The next item starts after
                // this item's width and right margin.
                int left = x + leftMargin(itemData, ctx, lineW);
                rawPos[0] = left;
                x = left + rawPos[2] + rightMargin(itemData, ctx, lineW);
                hi++;
            }
            shortage = 0;
            effectiveExtra = 0;
            // With a reference item, its height sets the text height used for the baseline.
            if (refItem != null) {
                fontPx = refHeight;
            }
            if (rowHeight < fontPx) {
                rowHeight = fontPx;
            }
            // halfLeading splits the spare height, rounding up: rowHeight 20 and fontPx 15 give (5
            // + 1) / 2 = 3 and a baseline at 18.
            int halfLeading = (rowHeight - fontPx + 1) / 2;
            int baseline = halfLeading + fontPx;
            // Second pass: vertical offsets by alignment. shortage tracks how far any item rises
            // above the line top (0 or negative), and effectiveExtra how far any item reaches
            // below the line bottom.
            int j = 0;
            for (int i = start; i < end; i++) {
                Object[] entry = (Object[]) ctx.lineEntries.elementAt(i);
                byte[] itemData = (byte[]) entry[0];
                int[] rawPos = (int[]) entry[1];
                int attrIdx = findAttrOf(itemData);
                int itemH = rawPos[3];
                if (!Board.isCellKind(itemData[0])) {
                    itemH = itemH + topMargin(itemData, ctx) + bottomMargin(itemData, ctx);
                } else {
                    int itemLineHeight;
                    if ((itemLineHeight = lookupStyle(12, attrIdx, ctx, 0)) != 0) {
                        itemH = itemLineHeight;
                    }
                }
                if (attrIdx != -1) {
                    valign = ctx.styles.get(attrIdx, 60);
                }
                // 111 aligns the item's bottom to the baseline, 114 puts its top at halfLeading,
                // and 116 puts its bottom at rowHeight minus halfLeading.
                if (itemData != refItem && offsets[j] != -1) {
                    switch (valign) {
                        case 111:
                            offsets[j] = baseline - itemH;
                            if (offsets[j] < shortage) {
                                shortage = offsets[j];
                            }
                            break;
                        case 114:
                            offsets[j] = halfLeading;
                            if (itemH + halfLeading > effectiveExtra + rowHeight) {
                                effectiveExtra = itemH + halfLeading - rowHeight;
                            }
                            break;
                        case 116:
                            offsets[j] = -(itemH + halfLeading - rowHeight);
                            if (offsets[j] < shortage) {
                                shortage = offsets[j];
                            }
                            break;
                        default:
                            break;
                    }
                    int totalHeight = -shortage + rowHeight + effectiveExtra;
                    // 58 lowers shortage by the overflow of an item taller than the line so far.
                    // 115 centers the item within rowHeight and enlarges the line for a tall one.
                    switch (valign) {
                        case 58:
                            if (itemH > totalHeight) {
                                shortage += rowHeight + effectiveExtra - itemH;
                            }
                            break;
                        case 115:
                            if (rowHeight - itemH < shortage << 1) {
                                shortage = (rowHeight - itemH + 1) / 2;
                            }
                            if (itemH - rowHeight > effectiveExtra << 1) {
                                effectiveExtra = itemH - rowHeight + shortage;
                            }
                            offsets[j] = (rowHeight - itemH) / 2;
                            break;
                        default:
                            break;
                    }
                    j++;
                } else {
                    // The reference item and the items flagged level with it start at offset 0.
                    offsets[j++] = 0;
                }
            }
            // Third pass: adds each item's own top offset (the top margin for most kinds, half the
            // gap between line-height and height for cell kinds), sets bottom alignment for 58,
            // and places unknown alignments at the line top.
            j = 0;
            for (int i = start; i < end; i++) {
                Object[] entry = (Object[]) ctx.lineEntries.elementAt(i);
                byte[] itemData = (byte[]) entry[0];
                int[] rawPos = (int[]) entry[1];
                int attrIdx = findAttrOf(itemData);
                int itemHeight = rawPos[3];
                int lineHeight;
                int itemH;
                if (!Board.isCellKind(itemData[0])) {
                    lineHeight = topMargin(itemData, ctx);
                    itemH = itemHeight + lineHeight + bottomMargin(itemData, ctx);
                } else {
                    int cellHeight2;
                    if ((cellHeight2 = lookupStyle(12, attrIdx, ctx, 0)) <= 0) {
                        cellHeight2 = rowHeight;
                    }
                    lineHeight = cellHeight2 - itemHeight >> 1;
                    itemH = cellHeight2;
                }
                int totalHeight = itemH;
                if (attrIdx != -1) {
                    valign = ctx.styles.get(attrIdx, 60);
                }
                switch (valign) {
                    case 58:
                        // 58 aligns the item's bottom with the line bottom, including any extra
                        // space below it.
                        offsets[j] = rowHeight + effectiveExtra - totalHeight;
                        break;
                    default:
                        if (valign != 114 && valign != 116 && valign != 111 && valign != 115) {
                            offsets[j] = shortage;
                            if (totalHeight > -shortage + rowHeight + effectiveExtra) {
                                effectiveExtra = totalHeight + shortage - rowHeight;
                            }
                        }
                        break;
                }
                offsets[j++] += lineHeight;
            }
            // Final pass: shortage is subtracted, so the highest item sits exactly at y and no
            // item goes above y. Example: with shortage -4, offset -4 lands at y and offset 2
            // lands at y + 6.
            j = 0;
            for (int i = start; i < end; i++) {
                Object[] entry = (Object[]) ctx.lineEntries.elementAt(i);
                byte[] itemData = (byte[]) entry[0];
                int[] rawPos = (int[]) entry[1];
                int child = ((Integer) entry[2]).intValue();
                if (itemData[0] == 32) {
                    segment = ((Integer) entry[3]).intValue();
                }
                rawPos[1] = y + Math.max(0, offsets[j] - shortage);
                // Wrapped text records its position in the child's per-line arrays at the segment
                // index. Other items are written straight into the child's slots.
                if (itemData[0] == 32) {
                    if (((byte[]) this.children[child])[0] == 32) {
                        short[] ss = (short[]) ctx.shortArrays.elementAt(this.childX[child]);
                        // The position is written only when the segment index lies inside the
                        // child's x array.
                        if (segment < ss.length) {
                            ss[segment] = (short) rawPos[0];
                            int[] ii = (int[]) ctx.intArrays.elementAt(this.childY[child]);
                            ii[segment] = rawPos[1];
                        }
                    }
                } else {
                    setChildPos(child, rawPos[0], rawPos[1]);
                }
                j++;
            }
            // Entries are removed from the end so the earlier indices stay valid. This leaves
            // entries below start unchanged.
            for (int i = end - 1; i >= start; i--) {
                ctx.lineEntries.removeElementAt(i);
            }
            // The box grows to at least y, so its stored height never falls behind the lines
            // already placed.
            if (nodeHeight(this, ctx) < y) {
                storeSize(ctx, nodeWidth(this, ctx), y);
            }
        } catch (Exception e) {
            return 0;
        }
        // Height used by the line: rowHeight plus what items rise above it and reach below it.
        // Example: rowHeight 20, shortage -4 and effectiveExtra 2 give y + 26.
        return y + effectiveExtra + rowHeight - shortage;
    }

    /**
     * For kind 32 children, true when the x and y slots are valid indices into ctx.shortArrays and
     * ctx.intArrays. For other children, true while the x or y slot still holds its unplaced
     * sentinel. applyLeafSize uses this to decide whether a size must be stored.
     */
    private boolean hasLinkedRefs(Board ctx, int idx) {
        if (Board.childAt(this, idx)[0] == 32) {
            int sr;
            if ((sr = this.childX[idx]) < 0 || sr >= ctx.shortArrays.size()) {
                return false;
            }
            int ir;
            return (ir = this.childY[idx]) >= 0 && ir < ctx.intArrays.size();
        }
        return this.childX[idx] == 4095 || this.childY[idx] == (1 << 20) - 1;
    }

    /**
     * True when this box's slot in its parent still holds a sentinel x or y. xInParent and
     * yInParent report 0 for the root, so the root never counts as unplaced.
     */
    public final boolean isUnplaced() {
        return xInParent(this) == 4095 || yInParent(this) == (1 << 20) - 1;
    }

    /**
     * Writes position and size into the parent's slot. For the root only the size is kept, in
     * ctx.rootWidth and ctx.rootHeight, with the width cut to a short.
     */
    public final void storeBounds(Board ctx, int x, int y, int w, int h) {
        if (this.parent != null) {
            parent.setChildBounds(parent.indexOfChild(this), x, y, w, h);
            return;
        }
        ctx.rootWidth = (short)w;
        ctx.rootHeight = h;
    }

    /**
     * The root has no slot, so setting its position does nothing.
     */
    public final void setPosition(int x, int y) {
        if (this.parent != null) parent.setChildPos(parent.indexOfChild(this), x, y);
    }

    /**
     * Stores width and height. For the root, the width is cut to a short.
     */
    public final void storeSize(Board ctx, int w, int h) {
        if (this.parent != null) {
            parent.setChildSize(parent.indexOfChild(this), w, h);
            return;
        }
        ctx.rootWidth = (short)w;
        ctx.rootHeight = h;
    }

    /**
     * x and w are cut to shorts, while y and h stay ints. storeLines also uses this method to
     * store array indices for kind 32 text instead of coordinates.
     */
    public final void setChildBounds(int idx, int x, int y, int w, int h) {
        this.childX[idx] = (short)x;
        this.childY[idx] = y;
        this.childW[idx] = (short)w;
        this.childH[idx] = h;
    }

    /** x is cut to a short; y is kept whole, as childY holds up to 20 bits (sentinel (1 << 20) - 1). */
    public final void setChildPos(int idx, int x, int y) {
        this.childX[idx] = (short)x;
        this.childY[idx] = y;
    }

    /**
     * w is cast to short, so widths must stay within the short range to survive storage.
     */
    public final void setChildSize(int idx, int w, int h) {
        this.childW[idx] = (short)w;
        this.childH[idx] = h;
    }

    /**
     * Raw slot value. For kind 32 children it is an array index, not a coordinate.
     */
    private int getChildX(int idx) {
        return this.childX[idx];
    }

    /**
     * Per-line x array of a kind 32 child, or null when the slot does not hold a valid index, for
     * example the 4095 sentinel when fewer arrays exist.
     */
    public final short[] getLineXs(int idx, Board ctx) {
        int sr;
        if ((sr = this.childX[idx]) >= 0 && sr < ctx.shortArrays.size()) {
            return (short[])ctx.shortArrays.elementAt(sr);
        }
        return null;
    }

    /**
     * x of box n within its parent, read from the parent's slot. It is 0 for the root.
     */
    public static int xInParent(LayoutBox n) {
        if (n.parent == null) return 0;
        return n.parent.childX[n.parent.indexOfChild(n)];
    }

    /**
     * x of child idx in painting pixels. ctx.scale is applied when Board reports scaled painting.
     */
    private int scaledLeft(Board ctx, int idx) {
        short x = this.childX[idx];
        if (ctx.isScaled()) {
            return ctx.scale(x);
        }
        return x;
    }

    private int getChildY(int idx) {
        return this.childY[idx];
    }

    /**
     * Per-line y array of a kind 32 child, or null when the slot is not a valid index into
     * ctx.intArrays.
     */
    public final int[] getLineYs(int idx, Board ctx) {
        int ir;
        if ((ir = this.childY[idx]) >= 0 && ir < ctx.intArrays.size()) {
            return (int[])ctx.intArrays.elementAt(ir);
        }
        return null;
    }

    /**
     * y of box n within its parent, read from the parent's slot. It is 0 for the root.
     */
    public static int yInParent(LayoutBox n) {
        if (n.parent == null) return 0;
        return n.parent.childY[n.parent.indexOfChild(n)];
    }

    /**
     * X of box n in root coordinates: the sum of the x offsets stored in each ancestor.
     */
    public static int absoluteX(LayoutBox n) {
        int x = 0;
        for (; n.parent != null; n = n.parent) x += xInParent(n);
        return x;
    }

    /**
     * Y of box n in root coordinates: the sum of the y offsets stored in each ancestor.
     */
    public static int absoluteY(LayoutBox n) {
        int y = 0;
        for (; n.parent != null; n = n.parent) y += yInParent(n);
        return y;
    }

    /**
     * y of child idx, passed through ctx.scale when painting is scaled.
     */
    private int scaledTop(Board ctx, int idx) {
        int y = this.childY[idx];
        if (ctx.isScaled()) {
            return ctx.scale(y);
        }
        return y;
    }

    /**
     * For kind 32 text the width slot holds an index, so the width of the whole box lb is returned
     * instead.
     */
    public static int childWidth(Board ctx, LayoutBox lb, int idx) {
        if (Board.childAt(lb, idx)[0] == 32) {
            return nodeWidth(lb, ctx);
        }
        return lb.childW[idx];
    }

    public final int getChildW(int idx) {
        return this.childW[idx];
    }

    /**
     * Per-line width array of a kind 32 child, found through the width slot's index.
     */
    public final short[] getLineWidths(int idx, Board ctx) {
        int sr;
        if ((sr = this.childW[idx]) >= 0 && sr < ctx.shortArrays.size()) {
            return (short[])ctx.shortArrays.elementAt(sr);
        }
        return null;
    }

    /**
     * Width of box n from its parent's slot, or the root width kept in Board.
     */
    public static int nodeWidth(LayoutBox n, Board ctx) {
        if (n.parent == null) return ctx.rootWidth;
        return n.parent.childW[n.parent.indexOfChild(n)];
    }

    /**
     * Child width in painting pixels. When scaled it is at least 1, so a small item never
     * collapses to zero.
     */
    public final int getWidthOf(Board ctx, int idx) {
        int w = childWidth(ctx, this, idx);
        return ctx.isScaled() ? Math.max(1, ctx.scale(w)) : w;
    }

    /**
     * For kind 32 text the height is the sum of its per-line heights. Example: lines of 18, 18 and
     * 12 give 48.
     */
    public static int childHeight(Board ctx, LayoutBox lb, int idx) {
        if (Board.childAt(lb, idx)[0] == 32) {
            int[] ia = lb.getLineHeights(idx, ctx);
            int h = 0;
            for (int i = 0; i < ia.length; i++) h += ia[i];
            return h;
        }
        return lb.childH[idx];
    }

    private int getChildH(int idx) {
        return this.childH[idx];
    }

    /**
     * Per-line height array of a kind 32 child, or null when the slot is not a valid index.
     */
    public final int[] getLineHeights(int idx, Board ctx) {
        int ir;
        if ((ir = this.childH[idx]) >= 0 && ir < ctx.intArrays.size()) {
            return (int[])ctx.intArrays.elementAt(ir);
        }
        return null;
    }

    /**
     * Height of box n from its parent's slot, or the root height kept in Board.
     */
    public static int nodeHeight(LayoutBox n, Board ctx) {
        if (n.parent == null) return ctx.rootHeight;
        return n.parent.childH[n.parent.indexOfChild(n)];
    }

    /**
     * Child height in painting pixels, at least 1 when scaled.
     */
    public final int getHeightOf(Board ctx, int idx) {
        int h = childHeight(ctx, this, idx);
        return ctx.isScaled() ? Math.max(1, ctx.scale(h)) : h;
    }

    /**
     * Left margin is property 25 resolved against availW, and 0 when the record has no style. A
     * cell-kind record with neither a left margin nor a left inset still gets 1 px.
     */
    private static int leftMargin(byte[] data, Board ctx, int availW) {
        int attrIdx = findAttrOf(data);
        if (attrIdx == -1) return 0;
        int margin = lookupStyle(25, attrIdx, ctx, availW);
        if (Board.isCellKind(data[0]) && margin == 0 && leftInset(data, ctx, availW) == 0) return 1;
        return margin;
    }

    /**
     * Right margin is property 23, with the same 1 px minimum for cell kinds that have no margin
     * and no right inset.
     */
    private static int rightMargin(byte[] data, Board ctx, int availW) {
        int attrIdx = findAttrOf(data);
        if (attrIdx == -1) return 0;
        int margin = lookupStyle(23, attrIdx, ctx, availW);
        if (Board.isCellKind(data[0]) && margin == 0 && rightInset(data, ctx, availW) == 0) return 1;
        return margin;
    }

    /**
     * Top margin, property 22, resolved with no reference width. It is 0 without a style.
     */
    private static int topMargin(byte[] data, Board ctx) {
        int attrIdx = findAttrOf(data);
        return attrIdx != -1 ? lookupStyle(22, attrIdx, ctx, 0) : 0;
    }

    /**
     * Bottom margin, property 24, and 0 without a style.
     */
    private static int bottomMargin(byte[] data, Board ctx) {
        int attrIdx = findAttrOf(data);
        return attrIdx != -1 ? lookupStyle(24, attrIdx, ctx, 0) : 0;
    }

    /**
     * Left inset: property 41 plus the width in property 33, the latter only when property 37 is
     * non-zero. paintBoxStyle draws the left border from this same 37 and 33, with color 29.
     */
    private static int leftInset(byte[] data, Board ctx, int availW) {
        int attrIdx = findAttrOf(data);
        if (attrIdx == -1) return 0;
        return lookupStyle(41, attrIdx, ctx, availW) + (ctx.styles.get(attrIdx, 37) == 0 ? 0 : lookupStyle(33, attrIdx, ctx, availW));
    }

    /**
     * Right inset: property 39 plus width 31 when property 35 is set. paintBoxStyle draws the
     * right border from 35, 27 and 31.
     */
    private static int rightInset(byte[] data, Board ctx, int availW) {
        int attrIdx = findAttrOf(data);
        if (attrIdx == -1) return 0;
        return lookupStyle(39, attrIdx, ctx, availW) + (ctx.styles.get(attrIdx, 35) == 0 ? 0 : lookupStyle(31, attrIdx, ctx, availW));
    }

    /**
     * Top inset: property 38 plus width 30 when property 34 is set, matching the top border that
     * paintBoxStyle draws.
     */
    private static int topInset(byte[] data, Board ctx) {
        int attrIdx = findAttrOf(data);
        if (attrIdx == -1) return 0;
        return lookupStyle(38, attrIdx, ctx, 0) + (ctx.styles.get(attrIdx, 34) == 0 ? 0 : lookupStyle(30, attrIdx, ctx, 0));
    }

    /**
     * Keyword lengths (unit 16) are converted by StyleUtil. Other units are resolved against availW
     * and clamped to be at least 0.
     */
    public static int lookupStyle(int prop, int attrIdx, Board ctx, int availW) {
        if (attrIdx == -1) return 0;
        if (ctx.styles.unitOf(attrIdx, prop) == CssStyle.UNIT_KEYWORD) return StyleUtil.toPixels(ctx.styles.get(attrIdx, prop));
        return Math.max(0, ctx.styles.resolve(attrIdx, prop, availW));
    }

    /**
     * Display kind from property 5 of the record's style. Without a value, boxes default to 38,
     * which layoutContent stacks as blocks, and leaf records default to 37, which it places
     * inline.
     */
    private static int displayKind(Object node, Board ctx) {
        LayoutBox ln = node instanceof LayoutBox ? (LayoutBox)node : null;
        byte[] data = ln != null ? ln.data : (byte[])node;
        int kind = -1;
        int attrIdx = -1;
        if ((attrIdx = findAttrOf(data)) != -1) kind = ctx.styles.get(attrIdx, 5);
        if (kind == -1) kind = ln != null ? 38 : 37;
        return kind;
    }

    /**
     * Raw style property, or 0 when there is no style.
     */
    private static int styleValue(int styleIdx, Board ctx, int prop) {
        return styleIdx != -1 ? ctx.styles.get(styleIdx, prop) : 0;
    }

    /**
     * Property 0 of the style, which paintBoxStyle, paintRow and paintFill use as the background
     * color. 0 means no background.
     */
    private static int backgroundOf(int styleIdx, Board ctx) {
        return styleIdx != -1 ? ctx.styles.get(styleIdx, 0) : 0;
    }

    /**
     * Font of a record through its style. It is 0 when the record or the board is null.
     */
    public static int recordFont(byte[] data, Board ctx) {
        if (data == null || ctx == null) return 0;
        return fontOf(ctx, findAttrOf(data));
    }

    /**
     * Font number from property 7. It falls back to ctx.defaultFont when there is no style or the
     * value is -1.
     */
    public static int fontOf(Board ctx, int styleIdx) {
        int font = styleIdx == -1 ? ctx.defaultFont : ctx.styles.get(styleIdx, 7);
        return font == -1 ? ctx.defaultFont : font;
    }

    /**
     * Field 0 of the text fields is a short id that Board resolves to the string.
     */
    public static String textOf(byte[] data, Board ctx) {
        return ctx.textOf((short) readFieldInt(data, Board.textFields, 0));
    }

    /**
     * Length of the same string that textOf returns.
     */
    public static int textLength(byte[] data, Board ctx) {
        return ctx.textOf((short) readFieldInt(data, Board.textFields, 0)).length();
    }

    /**
     * Reads a length-prefixed string field into a new String.
     */
    public static final String readText(byte[] data, byte[] fields, int fieldIdx) {
        StringBuffer tmp = new StringBuffer();
        appendText(data, fields, fieldIdx, tmp);
        return tmp.toString();
    }

    /**
     * The field's offset points at a two-byte length, and the characters start two bytes after it.
     */
    public static final void appendText(byte[] data, byte[] fields, int fieldIdx, StringBuffer result) {
        int off = readFieldInt(data, fields, fieldIdx);
        StringUtil.appendString(data, off + 2, StringUtil.readLen(data, off), result);
    }

    // Stores the wrapped line segments of a text child; returns true when it spans several lines
    private boolean storeLines(Board ctx, int idx, byte[] data) {
        // The segments collected for this text child are in ctx.lineItems as {bounds, end index}
        // pairs.
        int size;
        // One segment. A record that was kind 32 goes back to kind 0, its four pooled arrays and
        // its end array are set to null in the shared vectors, and the single rectangle's size
        // goes straight into the slots.
        if ((size = ctx.lineItems.size()) == 1) {
            if (data[0] == 32) {
                data[0] = 0;
                int lineRef = readFieldInt(data, Board.textFields, 1);
                ctx.shortArrays.setElementAt(null, this.childX[idx]);
                ctx.intArrays.setElementAt(null, this.childY[idx]);
                ctx.shortArrays.setElementAt(null, this.childW[idx]);
                ctx.intArrays.setElementAt(null, this.childH[idx]);
                ctx.idArrays.setElementAt(null, lineRef);
            }
            int[] bounds = (int[]) ((Object[]) ctx.lineItems.elementAt(0))[0];
            setChildSize(idx, bounds[2], bounds[3]);
        } else {
            // Several segments. The bounds and end indices are copied into parallel arrays with
            // one entry per line.
            short[] xs = new short[size];
            int[] ys = new int[size];
            short[] ws = new short[size];
            int[] hs = new int[size];
            short[] ends = new short[size];
            for (int i = 0; i < size; i++) {
                Object[] item = (Object[]) ctx.lineItems.elementAt(i);
                int[] bounds = (int[]) item[0];
                Integer end = (Integer) item[1];
                xs[i] = (short) bounds[0];
                ys[i] = bounds[1];
                ws[i] = (short) bounds[2];
                hs[i] = bounds[3];
                ends[i] = end.shortValue();
            }
            // First time multi-line. The record becomes kind 32, the arrays are appended to the
            // shared vectors, and the slots receive their indices: x and width in shortArrays, y
            // and height in intArrays. The end array's index goes into text field 1, which
            // paintRow reads.
            if (data[0] == 0) {
                data[0] = 32;
                int shortBase = ctx.shortArrays.size();
                int intBase = ctx.intArrays.size();
                ctx.shortArrays.addElement(xs);
                ctx.intArrays.addElement(ys);
                ctx.shortArrays.addElement(ws);
                ctx.intArrays.addElement(hs);
                setChildBounds(idx, shortBase, intBase, shortBase + 1, intBase + 1);
                int lineRef = ctx.idArrays.size();
                ctx.idArrays.addElement(ends);
                writeFieldInt(data, Board.textFields, 1, lineRef);
            } else {
                // Already kind 32. The new arrays replace the old ones at the same indices, so the
                // slots and field 1 stay valid.
                ctx.shortArrays.setElementAt(xs, this.childX[idx]);
                ctx.intArrays.setElementAt(ys, this.childY[idx]);
                ctx.shortArrays.setElementAt(ws, this.childW[idx]);
                ctx.intArrays.setElementAt(hs, this.childH[idx]);
                int lineRef = readFieldInt(data, Board.textFields, 1);
                ctx.idArrays.setElementAt(ends, lineRef);
            }
        }
        return size > 1;
    }

    // Reads field fieldIdx; for string fields (type 5) the offset of the field is returned
    public static int readFieldInt(byte[] data, byte[] fields, int fieldIdx) {
        int pos = Board.readShort(data, 1) + 1 + 2;
        for (int i = 0; i < fields.length; i++) {
            switch (fields[i]) {
                case 1:
                    if (i == fieldIdx) {
                        return data[pos];
                    }
                    pos++;
                    break;
                case 2:
                    if (i == fieldIdx) {
                        return (short) Board.readShort(data, pos);
                    }
                    pos += 2;
                    break;
                case 4:
                    if (i == fieldIdx) {
                        return Board.readInt(data, pos);
                    }
                    pos += 4;
                    break;
                case 5:
                    if (i == fieldIdx) {
                        return pos;
                    }
                    pos += 2 + Board.readShort(data, pos);
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Walks the fields the same way as readFieldInt and overwrites a byte, short or int field in
     * place. String fields cannot be written, and an index past the list writes nothing.
     */
    public static void writeFieldInt(byte[] data, byte[] fields, int fieldIdx, int value) {
        int pos = Board.readShort(data, 1) + 1 + 2;
        for (int i = 0; i < fields.length; i++) {
            switch (fields[i]) {
                case 1:
                    if (i == fieldIdx) {
                        data[pos] = (byte) value;
                        return;
                    }
                    pos++;
                    break;
                case 2:
                    if (i == fieldIdx) {
                        Board.writeShort(data, pos, (short) value);
                        return;
                    }
                    pos += 2;
                    break;
                case 4:
                    if (i == fieldIdx) {
                        Board.writeInt(data, pos, value);
                        return;
                    }
                    pos += 4;
                    break;
                case 5:
                    pos += StringUtil.readLen(data, pos) + 2;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scans the attribute block for attribute id attr and returns its value, or the offset of its
     * length for size class 5. It returns -1 when the id is absent. Board.attrTypes gives each
     * id's value size: 1, 2, 3 (unsigned big-endian) or 4 bytes, or a length-prefixed value. The
     * scan stops at the first match.
     */
    public static int findAttr(byte[] data, int attr) {
        int end = Board.readShort(data, 1) + 1 + 2;
        int value = -1;
        int pos = 3;
        while (pos < end) {
            byte type;
            switch (Board.attrTypes[type = data[pos]]) {
                case 1:
                    if (data[pos] == attr) {
                        value = data[pos + 1];
                    }
                    pos += 2;
                    break;
                case 2:
                    if (data[pos] == attr) {
                        value = Board.readShort(data, pos + 1);
                    }
                    pos += 3;
                    break;
                case 3:
                    if (data[pos] == attr) {
                        // Three bytes read as an unsigned big-endian number: bytes 0x01, 0x02 and
                        // 0x03 give 0x010203.
                        value = ((data[pos + 1] & 0xff) << 16) + ((data[pos + 2] & 0xff) << 8) + (data[pos + 3] & 0xff);
                    }
                    pos += 4;
                    break;
                case 4:
                    if (data[pos] == attr) {
                        value = Board.readInt(data, pos + 1);
                    }
                    pos += 5;
                    break;
                case 5:
                    if (data[pos] == attr) {
                        value = pos + 1;
                    }
                    pos += Board.readShort(data, pos + 1) + 3;
                    break;
                default:
                    break;
            }
            if (type == attr) {
                break;
            }
        }
        return value;
    }

    /**
     * Attribute 0 holds the style index used throughout this class. -1 means the record has no
     * style, and records of 3 bytes or fewer have no attribute block at all.
     */
    public static int findAttrOf(byte[] data) {
        if (data != null && data.length > 3) {
            return findAttr(data, 0);
        }
        return -1;
    }

    /**
     * Measures a leaf child and returns {width on one line, minimum width, 0}, both including the
     * horizontal margins. Cell kinds are measured from their text: the full string width, and the
     * smaller of that and the font's minimum width. Other leaves use the width already in their
     * slot, after applyLeafSize when applyStyles is set.
     */
    private int[] measureLeaf(byte[] data, int idx, Board ctx, int availW, boolean applyStyles) {
        int hEdges = leftMargin(data, ctx, availW) + rightMargin(data, ctx, availW);
        int totalW = hEdges;
        int prefW = hEdges;
        if (applyStyles) applyLeafSize(data, idx, availW, ctx);
        if (Board.isCellKind(data[0])) {
            int marginW = leftInset(data, ctx, availW) + rightInset(data, ctx, availW) + leftMargin(data, ctx, availW) + rightMargin(data, ctx, availW);
            int font = recordFont(data, ctx);
            int textW = StringUtil.stringWidth(font, textOf(data, ctx));
            totalW = hEdges + textW + marginW;
            prefW = hEdges + Math.min(textW, StringUtil.minWidth(font)) + marginW;
        } else if (data.length > 3) {
            totalW = hEdges + this.childW[idx];
            prefW = hEdges + this.childW[idx];
        }
        return new int[]{totalW, prefW, 0};
    }

    /**
     * Returns {widest line, widest minimum, third value}, the first two including this box's
     * margins and insets. Inline children (kinds 37, 41 and 50) add up along a line, while block
     * children and kind 2 records end it. The third element is what the last measured child
     * reported, or for a nested table measured with isMeasureOnly, its column max widths plus its
     * edges.
     */
    private int[] measureWidths(Board ctx, int availW, boolean applyStyles, boolean isMeasureOnly) {
        int totalW = 0;
        int extraW = 0;
        int margins = leftMargin(this.data, ctx, availW) + rightMargin(this.data, ctx, availW);
        int padding = leftInset(this.data, ctx, availW) + rightInset(this.data, ctx, availW);
        int lineW = 0;
        int maxW = 0;
        // Children are measured against the inner width, so their percentage values resolve
        // against it.
        int innerW = availW - padding - margins;
        for (int i = 0; i < this.childCount; i++) {
            byte[] childData = Board.childAt(this, i);
            boolean isLayout = this.children[i] instanceof LayoutBox;
            if (!Board.isLayoutKind(childData[0])) continue;
            int[] pos;
            if (isLayout) {
                if (childData[0] == 25 && isHiddenTag(childData)) continue;
                pos = ((LayoutBox) this.children[i]).measureWidths(ctx, innerW, applyStyles, isMeasureOnly);
            } else {
                pos = measureLeaf((byte[]) this.children[i], i, ctx, innerW, applyStyles);
            }
            extraW = pos[2];
            int childKind;
            if ((childKind = displayKind(this.children[i], ctx)) != 37
                    && childKind != 41 && childKind != 50) {
                // With isMeasureOnly, a nested table reports its natural width from the max widths
                // of collectTable's columns.
                if (childData[0] == 19 && isMeasureOnly) {
                    LayoutBox table = (LayoutBox) this.children[i];
                    int[][] colInfo = (int[][]) table.collectTable(ctx, innerW)[1];
                    int lineW2 = 0;
                    for (int c = 0; c < colInfo.length; c++) {
                        lineW2 += colInfo[c][0];
                    }
                    extraW = lineW2
                            + leftInset(table.data, ctx, innerW)
                            + rightInset(table.data, ctx, innerW)
                            + leftMargin(table.data, ctx, innerW)
                            + rightMargin(table.data, ctx, innerW)
                            + margins + padding;
                }
                // Example: inline widths of 50 and 30 followed by a block 60 wide give max(80, 60)
                // = 80, and the line count then starts again from 0.
                totalW = Math.max(totalW, Math.max(lineW, pos[0]));
                lineW = 0;
            } else if (childData[0] != 2) {
                lineW += pos[0];
            } else {
                totalW = Math.max(totalW, lineW);
                lineW = 0;
            }
            // The minimum is the largest minimum of any single child, taken over every child
            // counted.
            maxW = Math.max(maxW, pos[1]);
        }
        totalW = Math.max(totalW, lineW);
        return new int[]{totalW + margins + padding, maxW + margins + padding, extraW};
    }

    /**
     * Paints this box and its children, with the clip given in the parent's coordinates and the
     * Graphics2 origin moved to this box. A box that is unplaced, zero-sized, hidden or outside
     * the clip is skipped together with its whole subtree. Any exception ends painting of the box
     * silently.
     */
    public final void paintSelf(Graphics2 g, Board ctx, int clipX, int clipY, int clipW, int clipH, int mode) {
        try {
            int[] pos = new int[4];
            pos[0] = xInParent(this);
            pos[1] = yInParent(this);
            pos[2] = nodeWidth(this, ctx);
            pos[3] = nodeHeight(this, ctx);
            int dx = pos[0];
            int dy = pos[1];
            // 4095 and (1 << 20) - 1 are the unplaced sentinels set by the constructor.
            if (pos[0] == 4095 || pos[1] == (1 << 20) - 1 || pos[2] == 0 || pos[3] == 0) return;
            if (this.data[0] == 25 && isHiddenTag(this.data)) return;
            if (!StringUtil.overlaps(pos[0], pos[1], pos[2], pos[3], clipX, clipY, clipW, clipH)) return;
            // Kind 51 boxes are drawn by PageStack.paintFrame instead of by their own background
            // and borders.
            if (this.data[0] == 51) {
                PageStack.paintFrame(g, pos);
            } else {
                paintBoxStyle(g, this.data, pos, ctx, mode);
            }
            // When painting is scaled, the translation is recomputed from the position that
            // Board.readBoxPos returns, around ctx.originX and ctx.originY. The root also
            // registers itself with ctx.setRoot and uses no offset.
            if (ctx.isScaled()) {
                int scaledY;
                if (this.parent == null) {
                    ctx.setRoot(this);
                    dx = 0;
                    scaledY = 0;
                } else {
                    int[] dims = Board.readBoxPos(this.parent, this);
                    dx = ctx.originX + ctx.scaleOffset(dims[0] - ctx.originX);
                    scaledY = ctx.originY + ctx.scale(dims[1] - ctx.originY);
                }
                dy = scaledY;
            }
            g.translate(dx, dy);
            // The clip is moved into this box's coordinates for its children.
            int localX = clipX - pos[0];
            int localY = clipY - pos[1];
            for (int i = 0; i < this.childCount; i++) {
                if (this.children[i] instanceof byte[]) {
                    byte[] childData = (byte[]) this.children[i];
                    // Kind 14 and 15 records set and clear ctx.styleFlags, which paintRow reads
                    // for the text painted between them. Link field 3, when not -1, gives the
                    // value, which is shifted left by one with flag 1 then set.
                    if (childData[0] == 14) {
                        byte linkAlign;
                        if ((linkAlign = (byte) readFieldInt(childData, Board.linkFields, 3)) != -1) {
                            ctx.styleFlags = linkAlign;
                        }
                        ctx.styleFlags = (byte) StringUtil.setFlag((byte) (ctx.styleFlags << 1), 1);
                    } else if (childData[0] == 15) {
                        // A kind 15 record clears the flags, so text after it uses its normal
                        // colors again.
                        ctx.styleFlags = 0;
                    }
                    int[] coords = null;
                    // Kind 32 text has array indices in its slots, so it skips this clip test and
                    // paintRow tests each line instead.
                    if (childData[0] != 32) {
                        coords = new int[4];
                        coords[0] = this.getChildX(i);
                        coords[1] = this.getChildY(i);
                        coords[2] = this.getChildW(i);
                        coords[3] = this.getChildH(i);
                        if (!StringUtil.overlaps(coords[0], coords[1], coords[2], coords[3], localX, localY, clipW, clipH)) continue;
                    }
                    if (Board.isPaintable(childData[0])) {
                        // In tiled mode, leaf backgrounds and borders are not painted.
                        if (!ctx.isTiled()) {
                            paintBoxStyle(g, childData, coords, ctx, mode);
                        }
                        switch (childData[0]) {
                            case 0:
                            case 32:
                                this.paintRow(g, childData, i, ctx, localX, localY, clipW, clipH, mode);
                                break;
                            case 3:
                                this.paintImage(g, childData, i, ctx, mode);
                                break;
                            // Kind 4 draws image 18 when the record value starts with '1' and
                            // image 17 otherwise, and only when not scaled.
                            case 4: {
                                Image image = Resources.getImage(ctx.source.valueOf(childData)[0] == '1' ? 18 : 17);
                                int x = scaledLeft(ctx, i);
                                int y = scaledTop(ctx, i);
                                if (!ctx.isScaled()) {
                                    g.drawImageFrame(image, AppMidlet.getInstance().animFrame(), x, y, 0);
                                }
                                break;
                            }
                            case 5:
                                this.paintCheckbox(g, childData, i, ctx);
                                break;
                            case 6:
                                this.paintFileField(g, childData, i, ctx);
                                break;
                            case 7:
                                this.paintInput(g, childData, i, ctx);
                                break;
                            // Kind 9 draws a framed field with a 20 px button area on the right,
                            // holding a gradient and a chevron built from lines, with the selected
                            // option text on the left ending in an ellipsis when cut. When scaled,
                            // the geometry goes through ctx.scale and the chevron and text are
                            // left out.
                            case 9: {
                                g.save();
                                g.setColor(0);
                                boolean scaled = ctx.isScaled();
                                int attrIdx = findAttrOf(childData);
                                int x = coords[0];
                                int y = coords[1];
                                int w = coords[2];
                                int h = coords[3];
                                int[] colors = AppConfig.colors;
                                int inset = 5;
                                int right = x + w;
                                int bottom = y + h;
                                int buttonX;
                                int arrowX = (buttonX = right - 20) + 1;
                                int arrowY = y + 1;
                                int arrowW = 18;
                                int arrowH = h - 2;
                                int frameW = 17;
                                int frameH = h - 3;
                                // centerX and centerY mark the chevron's tip: the button's
                                // midpoint moved 1 px left and 3 px down.
                                int centerX = buttonX + (right - buttonX >> 1);
                                int centerY = y + (bottom - y >> 1);
                                centerX--;
                                centerY += 3;
                                if (scaled) {
                                    x = ctx.scale(x);
                                    y = ctx.scale(y);
                                    w = ctx.scale(w);
                                    h = ctx.scale(h);
                                    buttonX = ctx.scale(buttonX);
                                    inset = ctx.scale(5);
                                    arrowX = ctx.scale(arrowX);
                                    arrowY = ctx.scale(arrowY);
                                    arrowW = ctx.scale(18);
                                    arrowH = ctx.scale(arrowH);
                                    frameW = ctx.scale(17);
                                    frameH = ctx.scale(frameH);
                                    centerX = ctx.scale(centerX);
                                    centerY = ctx.scale(centerY);
                                }
                                g.setColor(colors[226]);
                                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                                g.setColor(colors[227]);
                                g.drawBox(x, y, w, h);
                                g.drawLine(buttonX, y, buttonX, y + h - 1);
                                g.fillGradient(colors, arrowX, arrowY, arrowW, arrowH, 228, 4);
                                g.setColor(colors[232]);
                                g.drawRect(arrowX, arrowY, frameW, frameH);
                                if (!scaled) {
                                    g.setColor(colors[235]);
                                    g.drawLine(centerX - 4, centerY - 4, centerX, centerY);
                                    g.drawLine(centerX + 1 + 4, centerY - 4, centerX + 1, centerY);
                                    g.setColor(colors[233]);
                                    g.drawLine(centerX - 4, centerY - 5, centerX, centerY - 1);
                                    g.drawLine(centerX + 1 + 4, centerY - 5, centerX + 1, centerY - 1);
                                    g.drawLine(centerX - 3, centerY - 5, centerX, centerY - 2);
                                    g.drawLine(centerX + 1 + 3, centerY - 5, centerX + 1, centerY - 2);
                                    g.drawLine(centerX - 3, centerY - 6, centerX, centerY - 3);
                                    g.drawLine(centerX + 1 + 3, centerY - 6, centerX + 1, centerY - 3);
                                }
                                // The selected option text is looked up from the record's options
                                // on every paint.
                                Vector options = ctx.factory.optionsOf(childData);
                                String selected = ctx.source.selectedText(options, childData);
                                if (!scaled && selected != null && selected.length() > 0) {
                                    int font = fontOf(ctx, attrIdx);
                                    g.setColor(colors[234]);
                                    g.setFont(font);
                                    g.drawString(selected, x + inset, y, buttonX - x - (inset << 1), h, 1, 2, "...", true, 0);
                                }
                                g.restore();
                                break;
                            }
                            case 12:
                                paintRule(g, childData, coords, ctx);
                                break;
                            case 13:
                                this.paintButton(g, childData, i, ctx, mode);
                                break;
                            case 17:
                                this.paintImage(g, childData, i, ctx, mode);
                                break;
                            case 22:
                                this.paintFill(g, childData, i, ctx);
                                break;
                            case 24:
                                this.paintMarker(g, childData, i, coords, ctx);
                                break;
                            case 28:
                                paintImageBox(g, coords);
                                break;
                            case 31:
                                paintPlus(g, coords);
                                break;
                            // Other paintable kinds are drawn by PageStack.paintEntry.
                            default:
                                PageStack.paintEntry(g, childData, coords, ctx);
                                break;
                        }
                    }
                } else {
                    ((LayoutBox) this.children[i]).paintSelf(g, ctx, localX, localY, clipW, clipH, mode);
                }
            }
            g.translate(-dx, -dy);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws a file field: a framed text area with the chosen value on the left and a button on the
     * right, labeled with string resource 79 or showing icon 19 for one field combination. When
     * scaled, the value text is not drawn.
     */
    private void paintFileField(Graphics2 g, byte[] data, int idx, Board ctx) {
        int x = scaledLeft(ctx, idx);
        int y = scaledTop(ctx, idx);
        int w = getWidthOf(ctx, idx);
        int h = getHeightOf(ctx, idx);
        byte font = ctx.defaultFont;
        String base = new String(ctx.source.valueOf(data));
        boolean isScaled = ctx.isScaled();
        g.save();
        try {
            String suffix = Resources.getString(79);
            // The button is the suffix width plus 4 px, passed through ctx.scaleWidth in scaled
            // mode.
            int suffW = StringUtil.stringWidth(font, suffix) + 4;
            if (isScaled) suffW = ctx.scaleWidth(suffW);
            int[] colors = AppConfig.colors;
            int btnX;
            int textRight = (btnX = x + w - suffW) - 1;
            g.setColor(colors[133]);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(colors[134]);
            g.drawBox(x, y, w, h);
            g.drawLine(btnX - 1, y, btnX - 1, y + h - 1);
            if (!isScaled) {
                // The shown text depends on the value. An empty value, or one starting with
                // CacheManager.filePrefix, shows text field 2. A photo value shows its name once
                // the image is loaded, or requests the image and shows nothing. A screenshot
                // prefix is stripped.
                if (StringUtil.isEmpty(base)) {
                    base = readText(data, Board.fileFields, 2);
                } else if (base.startsWith("photo://UC_Photo_")) {
                    // The photo index is the number between the prefix and ".png", used to check
                    // ctx.loadedImages.
                    int photoIdx = Integer.parseInt(base.substring("photo://UC_Photo_".length(), base.indexOf(".png")));
                    String baseStr;
                    if (ctx.loadedImages != null && ctx.loadedImages.elementAt(photoIdx) != null) {
                        baseStr = base.substring("photo://".length());
                    } else {
                        short imgSrcRef = (short)LayoutBox.readFieldInt(data, Board.fileFields, 0);
                        ctx.factory.requestImage(imgSrcRef, null);
                        baseStr = null;
                    }
                    base = baseStr;
                } else if (base.startsWith(CacheManager.filePrefix)) {
                    base = readText(data, Board.fileFields, 2);
                } else if (base.startsWith("ext:screenshot:")) {
                    base = base.substring("ext:screenshot:".length());
                }
                if (StringUtil.isNotEmpty(base)) {
                    g.setColor(colors[140]);
                    g.drawString(base, x + 1, y, textRight - x - 1, h, 1, 2);
                }
            }
            int valueRef = readFieldInt(data, Board.fileFields, 1);
            int popupRef = readFieldInt(data, Board.fileFields, 0);
            g.fillGradient(colors, btnX, y + 1, suffW - 2, h - 2, 135, 4);
            g.setColor(colors[139]);
            g.drawRect(btnX, y + 1, suffW - 2, h - 3);
            // Field 1 equal to 0 together with field 0 equal to 16 shows icon 19 centered on the
            // button in place of the suffix text.
            if (valueRef == 0 && popupRef == 16) {
                Image popupIcon;
                if ((popupIcon = Resources.getImage(19)) != null) {
                    g.drawImage(popupIcon, btnX + (suffW >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                g.setColor(colors[140]);
                g.drawString(suffix, btnX, y, suffW, h, 2, 2);
            }
        } catch (Exception e) {
            return;
        } finally {
            g.restore();
        }
    }

    /**
     * Paints an image record (kind 3 or 17) at its slot. It tries the image loader first, then
     * ImageCache, and falls back to a placeholder frame or a solid fill while no image is
     * available.
     */
    private void paintImage(Graphics2 g, byte[] data, int idx, Board ctx, int mode) {
        int imgFlags = Board.flagsOf(data);
        // In night mode a kind 3 image with flag 4 is not painted at all.
        if (AppConfig.isNightMode()
                && (data[0] == 3)
                && StringUtil.hasFlag(imgFlags, 4)) return;
        int imgSrcRef = readFieldInt(data, data[0] == 3 ? Board.imageFields : Board.imageButtonFields, 0);
        // imgLoadState is 1 when flag 1 is set, or when flag 2 is set and Board reports the image
        // as not ready, and 0 otherwise. The loader is tried only under mode flag 2 with state 1.
        int imgLoadState = StringUtil.hasFlag(imgFlags, 2) && !ctx.isImageReady(imgSrcRef) || StringUtil.hasFlag(imgFlags, 1) ? 1 : 0;
        int imgW = getWidthOf(ctx, idx);
        int imgH = getHeightOf(ctx, idx);
        // Images with a zero or negative side are skipped.
        if (imgW <= 0 || imgH <= 0) return;
        int imgX = scaledLeft(ctx, idx);
        int imgY = scaledTop(ctx, idx);
        g.save();
        Image image = null;
        if (StringUtil.hasFlag(mode, 2) && imgLoadState != 0) {
            ImageLoader.getInstance();
            image = ImageLoader.getImage(ctx, this, indexOfChild(data), imgFlags, imgSrcRef, new int[]{imgW, imgH}, false);
            if (ctx.hasImage(imgSrcRef)) {
                int startPos = ctx.imageIndex(imgSrcRef);
                int[] pos = {startPos};
                if (image == null) {
                    int imageId;
                    // Walks the stored images for this source until a decoded one is found in
                    // ImageCache, or until the search returns to its starting position.
                    while ((imageId = ctx.findImage(pos, imgSrcRef)) >= 0) {
                        Object cacheKey = ImageLoader.imageKey(ctx, imageId, ImageLoader.computeSize(ctx, data, imageId, imgW, imgH));
                        ImageCache.getInstance();
                        if ((image = ImageCache.getImage(cacheKey)) != null || startPos == pos[0]) break;
                    }
                }
            }
        }
        if (image != null && image != StringUtil.brokenImage) {
            if (ctx.isTiled()) {
                this.paintTiled(g, image, imgX, imgY, imgW, imgH);
            } else {
                g.drawImage(image, imgX, imgY, Graphics.TOP | Graphics.LEFT);
            }
            if (Platform.isDebug() && AppConfig.isNightMode()) {
                paintDebugFrame(g, imgX, imgY, imgW, imgH);
            }
            short imgDelay;
            // After a successful draw, a delayed ActionTracker job (type 0, carrying board, box
            // and index) is scheduled when the image has a positive delay. This is not done when
            // painting is scaled, the app is paused or scrolling, or a job for this child is
            // already pending.
            if (ctx.hasImage(imgSrcRef) && !ctx.isScaled() && !AppMidlet.isPaused() && !AppMidlet.getInstance().isScrolling() && !ActionTracker.instance().isScheduled(this, idx)
                    && (imgDelay = ctx.imageDelay(imgSrcRef)) > 0) {
                Object[] job = ActionTracker.createJob((byte)0, new Object[]{ctx, this, new Integer(idx)});
                ActionTracker.instance().schedule(job, imgDelay);
            }
        } else if (ctx.imageSlots.elementAt(imgSrcRef) != null && (data[0] != 3 || !StringUtil.hasFlag(imgFlags, 4))) {
            // No image yet but an image slot exists. Unscaled with state 0, a frame, an icon (21
            // or 20, chosen by ctx flag 32 and AppConfig.imageMode) and the alt text after it are
            // shown. Otherwise the area is filled with color 301.
            if (!ctx.isScaled() && imgLoadState == 0) {
                int frameColor = AppConfig.colors[299];
                int textColor = AppConfig.colors[300];
                int iconIdx = !StringUtil.hasFlag(ctx.flags, 32)
                           && AppConfig.imageMode != 0
                    ? 21 : 20;
                Image icon = Resources.getImage(iconIdx);
                g.setColor(frameColor);
                g.drawBox(imgX, imgY, imgW, imgH);
                g.pushClip();
                if (icon != null) {
                    g.clipRect(imgX + 1, imgY + 1, imgW - 1, imgH - 1);
                    g.drawImageFrame(icon, AppMidlet.getInstance().animFrame(),
                            imgX + 1, imgY + 1, Graphics.TOP | Graphics.LEFT);
                }
                String altText = StringUtil.readString(data,
                    readFieldInt(data, data[0] == 3 ? Board.imageFields : Board.imageButtonFields, 1));
                if (StringUtil.isNotEmpty(altText)) {
                    g.setColor(textColor);
                    g.setFont(0);
                    g.drawString(altText, imgX + 2 + 16, imgY + 1,
                            imgW - 3, imgH - 2, 1, 1);
                }
                g.popClip();
            } else {
                g.setColor(AppConfig.colors[301]);
                g.fillRect(imgX, imgY, imgW, imgH);
            }
        }
        g.restore();
    }

    /**
     * Covers the rectangle with a translucent 16 px tile, created once (black, alpha 140), kept in
     * AppMidlet icons[19], and repeated across the clipped area.
     */
    private static void paintDebugFrame(Graphics2 g, int x, int y, int w, int h) {
        AppMidlet app;
        if ((app = AppMidlet.getInstance()).icons[19] == null) {
            Image tile = Image.createImage(16, 16);
            Graphics tg = tile.getGraphics();
            tg.setColor(0);
            tg.fillRect(0, 0, 16, 16);
            app.icons[19] = StringUtil.withAlpha(140, tile);
        }
        g.pushClip();
        g.clipRect(x, y, w, h);
        int y2 = y + h;
        int x2 = x + w;
        for (int ty = y; ty < y2; ty += 16) {
            for (int tx = x; tx < x2; tx += 16) {
                g.drawImage(app.icons[19], tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.popClip();
    }

    /**
     * Paints a text record: kind 0 as one run at its slot, kind 32 line by line from its per-line
     * arrays and end indices. Each run gets the background color and image, the text, the selected
     * range on a highlight fill, and the decoration. In scaled mode a bar replaces the text.
     */
    private void paintRow(Graphics2 g, byte[] data, int idx, Board ctx, int clipX, int clipY, int clipW, int clipH, int mode) {
        g.save();
        ElementHook elemExt;
        if ((elemExt = AppMidlet.getInstance().choicePopup) != null) {
            g.save();
            elemExt.onPaint(this, idx, g);
        }
        char[] chars = textOf(data, ctx).toCharArray();
        int styleIdx = findAttrOf(data);
        int textColor = styleValue(styleIdx, ctx, 4);
        int background = backgroundOf(styleIdx, ctx);
        // Inside a styleFlags span set by paintSelf, modes 1 and 2 use fixed colors for night and
        // day, and any other mode uses AppConfig color 142 when the text has no color or night
        // mode is on. Outside a span, color 141 takes that role.
        if (StringUtil.hasFlag(ctx.styleFlags, 1)) {
            byte stretchMode = (byte) (ctx.styleFlags >> 1);
            if (stretchMode == 1) textColor = AppConfig.isNightMode() ? 5242960 : 8388736;
            else if (stretchMode == 2) textColor = AppConfig.isNightMode() ? 1400599 : 46336;
            else if (textColor == 0 || AppConfig.isNightMode()) textColor = AppConfig.colors[142];
        } else if (textColor == 0 || AppConfig.isNightMode()) textColor = AppConfig.colors[141];
        int font = fontOf(ctx, styleIdx);
        g.setFont(font);
        int decoration = styleIdx != -1 && ctx.styles != null ? ctx.styles.get(styleIdx, 17) : 0;
        // Left and right padding (properties 41 and 39) inset the text within its slot width.
        int leftPad = lookupStyle(41, styleIdx, ctx, 0);
        int rightPad = lookupStyle(39, styleIdx, ctx, 0);
        int highlightColor;
        int highlightTextColor;
        if (AppConfig.isNightMode()) {
            highlightColor = 467001;
            highlightTextColor = 3175835;
        } else {
            highlightColor = 12967415;
            highlightTextColor = 2768725;
        }
        boolean isScaled = ctx.isScaled();
        // Kind 0 text is one run whose rectangle comes straight from the slots.
        if (data[0] != 32) {
            int x = this.childX[idx] + leftPad;
            int y = this.childY[idx];
            int w = this.childW[idx] - leftPad - rightPad;
            int rowH = this.childH[idx];
            if (isScaled) {
                paintRowScaled(g, ctx.scale(x), ctx.scale(y), ctx.scale(w), ctx.scale(rowH), textColor);
            } else {
                if (background != 0 && !AppConfig.isNightMode()) {
                    g.setColor(background);
                    g.fillRect(x - leftPad, y, w + leftPad + rightPad, rowH);
                }
                paintBackgroundImage(g, data, ctx, x - leftPad, y, w + leftPad + rightPad, rowH, mode);
                int lineX;
                int lineW;
                // A selection splits the run in three: the part before range[0], the selected part
                // on highlightColor, and the rest. Widths come from the font, and w3 is what
                // remains of w.
                if (TextSelection.getInstance().isHighlighted(data)) {
                    int[] range = TextSelection.getInstance().rangeFor(data);
                    int w1 = StringUtil.charsWidth(font, chars, 0, range[0]);
                    int w2 = StringUtil.charsWidth(font, chars, range[0], range[1] - range[0]);
                    int w3 = w - w1 - w2;
                    g.setColor(textColor);
                    g.drawChars(chars, 0, range[0], x, y);
                    paintDecoration(g, x, y, w1, rowH, decoration);
                    x += w1;
                    g.setColor(highlightColor);
                    g.fillRect(x, y, w2, rowH);
                    g.setColor(highlightTextColor);
                    g.drawChars(chars, range[0], range[1] - range[0], x, y);
                    paintDecoration(g, x, y, w2, rowH, decoration);
                    x += w2;
                    g.setColor(textColor);
                    g.drawChars(chars, range[1], chars.length - range[1], x, y);
                    lineX = x;
                    lineW = w3;
                } else {
                    g.setColor(textColor);
                    g.drawChars(chars, 0, chars.length, x, y);
                    lineX = x;
                    lineW = w;
                }
                paintDecoration(g, lineX, y, lineW, rowH, decoration);
            }
        } else {
            // Wrapped text: one segment per line
            int endsRef = readFieldInt(data, Board.textFields, 1);
            // Text field 1 is the index of the end array that storeLines keeps in ctx.idArrays.
            short[] lineEnds = (short[])ctx.idArrays.elementAt(endsRef);
            short start = 0;
            short[] xc = getLineXs(idx, ctx);
            int[] yc = getLineYs(idx, ctx);
            short[] wc = getLineWidths(idx, ctx);
            int[] hc = getLineHeights(idx, ctx);
            // start is the start character of each segment and lineEnds[i] its end. Segment i draws chars
            // [start, lineEnds[i]).
            for (int i = 0; i < xc.length; i++) {
                short end = lineEnds[i];
                int cx = xc[i] + (isScaled ? 0 : leftPad);
                int cy = yc[i];
                int cw = wc[i] - (isScaled ? 0 : rightPad + leftPad);
                int ch = hc[i];
                if (StringUtil.overlaps(cx, cy, cw, ch, clipX, clipY, clipW, clipH)) {
                    if (isScaled) {
                        paintRowScaled(g, cx, cy, cw, ch, textColor);
                    } else {
                        if (background != 0 && !AppConfig.isNightMode()) {
                            g.setColor(background);
                            g.fillRect(cx - leftPad, cy, cw + leftPad + rightPad, ch);
                        }
                        paintBackgroundImage(g, data, ctx, cx - leftPad, cy, cw + leftPad + rightPad, ch, mode);
                        if (TextSelection.getInstance().isHighlighted(data)) {
                            int[] range = TextSelection.getInstance().rangeFor(data);
                            // Only a segment that overlaps the selection is split. Example: a
                            // segment covering chars 10 to 30 with a selection from 25 to 40 draws
                            // 15 plain chars, 5 highlighted chars, and none after.
                            if (start <= range[1] && end >= range[0]) {
                                int hs = Math.max(start, range[0]);
                                int he = Math.min(range[1], end);
                                int w1 = StringUtil.charsWidth(font, chars, start, hs - start);
                                int w2 = StringUtil.charsWidth(font, chars, hs, he - hs);
                                int w3 = cw - w1 - w2;
                                g.setColor(textColor);
                                g.drawChars(chars, start, hs - start, cx, cy);
                                paintDecoration(g, cx, cy, cw, ch, decoration);
                                paintDecoration(g, cx, cy, w1, ch, decoration);
                                cx += w1;
                                g.setColor(highlightColor);
                                g.fillRect(cx, cy, w2, ch);
                                g.setColor(highlightTextColor);
                                g.drawChars(chars, hs, he - hs, cx, cy);
                                paintDecoration(g, cx, cy, w2, ch, decoration);
                                cx += w2;
                                g.setColor(textColor);
                                g.drawChars(chars, he, end - he, cx, cy);
                                paintDecoration(g, cx, cy, w3, ch, decoration);
                            } else {
                                g.setColor(textColor);
                                g.drawChars(chars, start, end - start, cx, cy);
                                paintDecoration(g, cx, cy, cw, ch, decoration);
                            }
                        } else {
                            g.setColor(textColor);
                            g.drawChars(chars, start, end - start, cx, cy);
                            paintDecoration(g, cx, cy, cw, ch, decoration);
                        }
                    }
                }
                // The next segment starts where this one ended, whether or not this one was drawn.
                start = end;
            }
        }
        g.restore();
    }

    // Draws the underline (105) or strike-through (106) text decoration
    private static void paintDecoration(Graphics2 g, int x, int y, int w, int h, int decoration) {
        // 105 is drawn along the run's top row y, and 106 half way down the run.
        if (decoration == 106 || decoration == 105) {
            int y2 = 0;
            switch (decoration) {
                case 105: { y2 = y; break; }
                case 106: { y2 = y + (h >> 1); break; }
                default: break;
            }
            g.drawLine(x, y2, x + w - 1, y2);
        }
    }

    /**
     * Used for text in scaled mode: a bar in the text color, clipped to the run's rectangle.
     */
    private static void paintRowScaled(Graphics2 g, int x, int y, int w, int h, int color) {
        g.pushClip();
        g.clipRect(x, y, w, h);
        g.drawTextBar(x, y, w, color);
        g.popClip();
    }

    /**
     * Fills the background color and image and draws up to four borders for a styled record.
     * Nothing is painted in night mode, for kind 32 text, for kind 20 rows, or for a record
     * without a style.
     */
    private void paintBoxStyle(Graphics2 g, byte[] data, int[] rect, Board ctx, int mode) {
        if (!AppConfig.isNightMode() && data[0] != 32 && data[0] != 20) {
            int styleIdx;
            if ((styleIdx = findAttrOf(data)) == -1) {
                return;
            }
            g.save();
            int x = rect[0];
            int y = rect[1];
            int w = rect[2];
            int h = rect[3];
            int background;
            if ((background = ctx.styles.get(styleIdx, 0)) != 0) {
                g.setColor(background);
                g.fillRect(x, y, w, h);
            }
            paintBackgroundImage(g, data, ctx, x, y, w, h, mode);
            int[][] styleData = new int[3][4];
            boolean[] doPaint = new boolean[4];
            // A side is drawn only when its style, color and width are all non-zero: top uses 34,
            // 26 and 30, left 37, 29 and 33, bottom 36, 28 and 32, right 35, 27 and 31.
            if ((styleData[0][0] = ctx.styles.get(styleIdx, 34)) != 0
                    && (styleData[1][0] = ctx.styles.get(styleIdx, 26)) != 0
                    && (styleData[2][0] = lookupStyle(30, styleIdx, ctx, 0)) != 0) {
                doPaint[0] = true;
            }
            if ((styleData[0][1] = ctx.styles.get(styleIdx, 37)) != 0
                    && (styleData[1][1] = ctx.styles.get(styleIdx, 29)) != 0
                    && (styleData[2][1] = lookupStyle(33, styleIdx, ctx, 0)) != 0) {
                doPaint[1] = true;
            }
            if ((styleData[0][2] = ctx.styles.get(styleIdx, 36)) != 0
                    && (styleData[1][2] = ctx.styles.get(styleIdx, 28)) != 0
                    && (styleData[2][2] = lookupStyle(32, styleIdx, ctx, 0)) != 0) {
                doPaint[2] = true;
            }
            if ((styleData[0][3] = ctx.styles.get(styleIdx, 35)) != 0
                    && (styleData[1][3] = ctx.styles.get(styleIdx, 27)) != 0
                    && (styleData[2][3] = lookupStyle(31, styleIdx, ctx, 0)) != 0) {
                doPaint[3] = true;
            }
            int originX = x;
            int originY = y;
            for (int i0 = 0; i0 < 4; i0++) {
                if (doPaint[i0]) {
                    g.setStrokeStyle(styleData[0][i0]);
                    g.setColor(styleData[1][i0]);
                    // A border of width n is n one-pixel lines stepping inward. Example: a top
                    // width of 3 draws rows y, y + 1 and y + 2. x and y are restored after each
                    // side.
                    for (int t = 0; t < styleData[2][i0]; t++) {
                        switch (i0) {
                        case 0:
                            g.drawLine(x, y, x + w - 1, y);
                            y++;
                            break;
                        case 1:
                            g.drawLine(x, y, x, y + h - 1);
                            x++;
                            break;
                        case 2:
                            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
                            y--;
                            break;
                        case 3:
                            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
                            x--;
                            break;
                        default:
                            break;
                        }
                    }
                    x = originX;
                    y = originY;
                }
            }
            g.restore();
        }
    }

    // Paints the background image; returns false when none was drawn
    private boolean paintBackgroundImage(Graphics2 g, byte[] data, Board ctx, int x, int y, int w, int h, int mode) {
        int attrIdx = findAttrOf(data);
        int imageRef = -1;
        if (attrIdx != -1) {
            imageRef = ctx.styles.get(attrIdx, 51);
        }
        try {
            // Painting happens only under mode flag 2 and only when property 51 gives an image
            // reference.
            if (imageRef != -1 && StringUtil.hasFlag(mode, 2)) {
                int[] size;
                if ((size = StringUtil.imageSize(ctx.factory.sizeData(imageRef)))[0] > 0 && size[0] > 0) {
                    // zoom is a fixed-point factor with 256 as 1 and is applied only above 256:
                    // zoom 384 turns a 40 px width into 60.
                    if (ctx.zoom > 256) {
                        size[0] = size[0] * ctx.zoom >> 8;
                        size[1] = size[1] * ctx.zoom >> 8;
                    }
                    ImageLoader.getInstance();
                    Image image;
                    if ((image = ImageLoader.getImage(ctx, this.parent, this.parent == null ? -1 : this.parent.indexOfChild(this), 0, imageRef, size, true)) == StringUtil.brokenImage) {
                        image = null;
                    }
                    int repeat = ctx.styles.get(attrIdx, 50);
                    if (image != null) {
                        g.pushClip();
                        g.clipRect(x, y, w, h);
                        int width = image.getWidth();
                        int height = image.getHeight();
                        int startX = x;
                        int startY = y;
                        // Small tiles repeated many times are first drawn into a larger image. A
                        // tile under 625 px in area that fits at least 200 times into the
                        // rectangle becomes 8 tiles along its single repeat axis, or 4 tiles along
                        // the longer axis. Example: a 10 by 10 tile with repeat-x becomes 80 by
                        // 10.
                        if (repeat != 23 && width * height < 625 && w * h / (width * height) >= 200) {
                            int bigW = width;
                            int bigH = height;
                            if (repeat == 21) {
                                bigW = width << 3;
                            } else if (repeat == 22) {
                                bigH = height << 3;
                            } else if (w / width > h / height) {
                                bigW = width << 2;
                            } else {
                                bigH = height << 2;
                            }
                            // If the larger image cannot be created, the original tile is used.
                            try {
                                Image big = Image.createImage(bigW, bigH);
                                Graphics graphics = big.getGraphics();
                                for (int tx = 0; tx < bigW; tx += width) {
                                    for (int ty = 0; ty < bigH; ty += height) {
                                        graphics.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                image = big;
                                width = bigW;
                                height = bigH;
                            } catch (Throwable e) {
                            }
                        }
                        int unitX = ctx.styles.unitOf(attrIdx, 48);
                        int unitY = ctx.styles.unitOf(attrIdx, 49);
                        int posX = ctx.styles.get(attrIdx, 48);
                        int posY = ctx.styles.get(attrIdx, 49);
                        // Position keywords: 8 centers, 57 (x) and 58 (y) align to the far edge,
                        // and 59 and 56 keep the near edge. Pixel values offset from the near
                        // edge, and -1 keeps the default.
                        if (posX != -1) {
                            if (unitX == CssStyle.UNIT_KEYWORD) {
                                if (posX != 59) {
                                    if (posX == 8) {
                                        startX = x + (w - width >> 1);
                                    } else if (posX == 57) {
                                        startX = x + (w - width);
                                    }
                                }
                            } else if (unitX == CssStyle.UNIT_PX) {
                                startX = x + posX;
                            }
                        }
                        if (posY != -1) {
                            if (unitY == CssStyle.UNIT_KEYWORD) {
                                if (posY != 56) {
                                    if (posY == 8) {
                                        startY = y + (h - height >> 1);
                                    } else if (posY == 58) {
                                        startY = y + (h - height);
                                    }
                                }
                            } else if (unitY == CssStyle.UNIT_PX) {
                                startY = y + posY;
                            }
                        }
                        // 21: repeat-x, 22: repeat-y, 23: no-repeat
                        for (int tx = startX; tx < x + w; tx += width) {
                            for (int ty = startY; ty < y + h; ty += height) {
                                g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
                                if (repeat == 23 || repeat == 21) break;
                            }
                            if (repeat == 23 || repeat == 22) break;
                        }
                        // Tiles are then drawn back from the start toward the left and top edges,
                        // so a positioned image also fills the area before it.
                        if (repeat != 23) {
                            for (int tx = repeat == 22 ? startX : startX - width; tx >= x - width; tx -= width) {
                                for (int ty = repeat == 21 ? startY : startY - height; ty >= y - height; ty -= height) {
                                    g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
                                    if (repeat == 21) break;
                                }
                                if (repeat == 22) break;
                            }
                        }
                        if (Platform.isDebug() && AppConfig.isNightMode()) {
                            paintDebugFrame(g, x, y, w, h);
                        }
                        g.popClip();
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Paints a button with its background image, or else a gradient (the style background when set
     * outside night mode, otherwise AppConfig colors from 236), then a two-line border and the
     * centered label.
     */
    private void paintButton(Graphics2 g, byte[] data, int idx, Board ctx, int mode) {
        g.save();
        int x = scaledLeft(ctx, idx);
        int y = scaledTop(ctx, idx);
        int w = getWidthOf(ctx, idx);
        int h = getHeightOf(ctx, idx);
        boolean isScaled = ctx.isScaled();
        int attrIdx = findAttrOf(data);
        int[] colors = AppConfig.colors;
        String label = ctx.source.labelOf(data);
        int style = readFieldInt(data, Board.buttonFields, 0);
        boolean night = AppConfig.isNightMode();
        int textColor = colors[242];
        int customColor;
        if (!night && (customColor = styleValue(attrIdx, ctx, 4)) != 0) {
            textColor = customColor;
        }
        if (!paintBackgroundImage(g, data, ctx, x, y, w, h, mode)) {
            int bg = backgroundOf(attrIdx, ctx);
            if (!night && bg != 0) {
                g.fillGradient(new int[]{bg}, x + 1, y + 1, w - 3, h - 2, 0, 1);
            } else {
                g.fillGradient(colors, x + 1, y + 1, w - 3, h - 2, 236, 4);
            }
            int borderColor;
            // A color in property 29 draws both the inner and the outer frame in that color.
            if ((borderColor = styleValue(attrIdx, ctx, 29)) != 0) {
                g.setColor(borderColor);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.setColor(borderColor);
                g.drawBox(x, y, w, h);
            } else {
                g.setColor(night ? colors[240] : bg == 0 ? colors[240] : 16777215);
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.setColor(night ? colors[241] : bg == 0 ? colors[241] : 11382189);
                if (!night && bg != 0) {
                    g.drawRect(x, y, w - 1, h - 1);
                } else {
                    g.drawBox(x, y, w, h);
                }
            }
        }
        // In tiled mode, a button with style field 3 shows no label.
        if (label != null && (!ctx.isTiled() || style != 3)) {
            if (isScaled) {
                // In scaled mode, a bar a quarter of the width and half the height, in the middle
                // of the button, replaces the label.
                paintRowScaled(g, x + (w >> 3) * 3, y + (h >> 2), w >> 2, h >> 1, textColor);
            } else {
                int font = fontOf(ctx, attrIdx);
                g.setFont(font == -1 ? ctx.defaultFont : font);
                g.setColor(textColor);
                g.drawString(new String(label), x, y, w, h, 2, 2);
            }
        }
        g.restore();
    }

    /**
     * Draws image 16 when the value starts with '1' and image 15 otherwise, only when not scaled.
     */
    private void paintCheckbox(Graphics2 g, byte[] data, int idx, Board ctx) {
        Image image = Resources.getImage(ctx.source.valueOf(data)[0] == '1' ? 16 : 15);
        int x = scaledLeft(ctx, idx);
        int y = scaledTop(ctx, idx);
        if (!ctx.isScaled()) {
            g.drawImageFrame(image, AppMidlet.getInstance().animFrame(), x, y, 0);
        }
    }

    /**
     * Fills the child's rectangle with its background color. Nothing is drawn in night mode.
     */
    private void paintFill(Graphics2 g, byte[] data, int idx, Board ctx) {
        if (AppConfig.isNightMode()) {
            return;
        }
        g.save();
        int x = scaledLeft(ctx, idx);
        int y = scaledTop(ctx, idx);
        int w = getWidthOf(ctx, idx);
        int h = getHeightOf(ctx, idx);
        int bg;
        if ((bg = backgroundOf(findAttrOf(data), ctx)) != 0) {
            g.setColor(bg);
            g.fillRect(x, y, w, h);
        }
        g.restore();
    }

    /**
     * Draws an input: the filled area, the value or the placeholder from field 3 in a different
     * color, and then the border. Field 1 picks one line with an ellipsis (1) or wrapped text (2),
     * and other values draw no text. The text is inset 5 px on each side.
     */
    private void paintInput(Graphics2 g, byte[] data, int idx, Board ctx) {
        g.save();
        int x = scaledLeft(ctx, idx);
        int y = scaledTop(ctx, idx);
        int w = getWidthOf(ctx, idx);
        int h = getHeightOf(ctx, idx);
        int styleIdx = findAttrOf(data);
        g.pushClip();
        g.clipRect(x, y, w, h);
        boolean scaled = ctx.isScaled();
        int font = fontOf(ctx, styleIdx);
        int lineMode = readFieldInt(data, Board.inputField, 1);
        int maskMode = readFieldInt(data, Board.inputField, 2);
        char[] value = ctx.source.valueOf(data);
        int placeholder = 0;
        // An empty or missing value is replaced by the placeholder text, and placeholder records
        // that it was.
        if (value == null || value.length <= 0) {
            value = StringUtil.readString(data, readFieldInt(data, Board.inputField, 3)).toCharArray();
            placeholder = 1;
        }
        g.setColor(AppConfig.colors[147]);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        if (!scaled && value != null && value.length > 0) {
            g.setColor(AppConfig.colors[placeholder != 0 ? 367 : 146]);
            g.setFont(font);
            int nx = x + 5;
            int nw = w - 10;
            // An input with type 3 shows a fixed mask instead of its value. The placeholder text
            // (placeholder 1) is shown as it is.
            if (maskMode == 3 && placeholder == 0) {
                g.drawString("*********", nx, y, nw, h, 1, 2);
            } else if (lineMode == 1) {
                g.drawString(new String(value), nx, y, nw, h, 1, 2, "...", true, 0);
            } else if (lineMode == 2) {
                g.drawWrapped(value, nx, y + 2, nw, h);
            }
        }
        // The clip is released before the border, which is drawn over the whole rectangle.
        g.popClip();
        g.setColor(AppConfig.colors[148]);
        g.drawBox(x, y, w, h);
        g.restore();
    }

    /**
     * Draws a horizontal line along the rectangle's top edge in color 299, or in the style color
     * when one is set, using stroke style 29.
     */
    private static void paintRule(Graphics2 g, byte[] data, int[] rect, Board ctx) {
        g.save();
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        int color = AppConfig.colors[299];
        int custom;
        if ((custom = styleValue(findAttrOf(data), ctx, 4)) != 0) {
            color = custom;
        }
        g.setColor(color);
        g.setStrokeStyle(29);
        g.drawLine(x, y, x + w, y);
        g.restore();
    }

    /**
     * Draws a filled box with image 25 centered in it and a two-line frame in fixed colors.
     */
    private static void paintImageBox(Graphics2 g, int[] rect) {
        g.save();
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        int h = rect[3];
        Image image = Resources.getImage(25);
        g.setColor(14740470);
        g.fillRect(x, y, w, h);
        g.drawImage(image, x + (w - image.getWidth() >> 1), y + (h - image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        g.setColor(11258341);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(15791611);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.restore();
    }

    /**
     * Draws a small plus sign from two rectangles near the top left of the rectangle.
     */
    private static void paintPlus(Graphics2 g, int[] rect) {
        g.save();
        int x = rect[0];
        int y = rect[1];
        g.setColor(AppConfig.colors[141]);
        g.fillRect(x + 6, y + 3, 2, 4);
        g.fillRect(x + 5, y + 4, 4, 2);
        g.restore();
    }

    /**
     * When marker field 2 has flag 2, compares the heights of the previous and next items that the
     * factory finds and paints a link row, passing whether the next one is taller. boxes and
     * indices are in/out arguments, reset before the second search.
     */
    private final void paintMarker(Graphics2 g, byte[] data, int idx, int[] rect, Board ctx) {
        if (StringUtil.hasFlag(readFieldInt(data, Board.markerFields, 2), 2)) {
            int nextHeight = 0;
            int prevHeight = 0;
            LayoutBox[] boxes = {this};
            int[] indices = {idx};
            if (ctx.factory.findPrevious(boxes, indices) != null) {
                prevHeight = boxes[0].childH[indices[0]];
            }
            boxes[0] = this;
            indices[0] = idx;
            if (ctx.factory.findNext(boxes, indices) != null) {
                nextHeight = boxes[0].childH[indices[0]];
            }
            PageStack.paintLinkRow(g, rect, null, null, "", nextHeight > prevHeight, ctx);
        }
    }

    /**
     * Tiles the image over the rectangle. As in paintBackgroundImage, a tile under 625 px in area
     * repeated more than 500 times in the clip is first grown to 4 tiles along the longer axis.
     */
    private void paintTiled(Graphics2 g, Image image, int x, int y, int w, int h) {
        g.pushClip();
        g.clipRect(x, y, w, h);
        int tileW = image.getWidth();
        int tileH = image.getHeight();
        int ax = g.getClipX();
        int ay = g.getClipY();
        int aw = g.getClipWidth();
        int ah = g.getClipHeight();
        // small tiles are first combined into a larger image
        if ((aw * ah) / (tileW * tileH) > 500 && tileW * tileH < 625) {
            int sw = tileW;
            int sh = tileH;
            if ((aw / tileW) > (ah / tileH)) {
                sw = tileW << 2;
            } else {
                sh = tileH << 2;
            }
            try {
                Image big = Image.createImage(sw, sh);
                Graphics bg = big.getGraphics();
                for (int tx = 0; tx < sw; tx += tileW) {
                    for (int ty = 0; ty < sh; ty += tileH) {
                        bg.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
                    }
                }
                image = big;
                tileW = sw;
                tileH = sh;
            } catch (Throwable t) {
            }
        }
        // Only tiles that overlap the current clip are drawn. An image at least as large as the
        // rectangle is drawn once.
        if (tileW < w || tileH < h) {
            for (int ty = y; ty < y + h; ty += tileH) {
                for (int tx = x; tx < x + w; tx += tileW) {
                    if (StringUtil.overlaps(ax, ay, aw, ah, tx, ty, tileW, tileH)) {
                        g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.popClip();
    }

    /**
     * Only kind 25 records can be hidden, and the mark is section field 1 equal to 1.
     */
    public static boolean isHiddenTag(byte[] data) {
        if (data[0] == 25) {
            return readFieldInt(data, Board.sectionFields, 1) == 1;
        }
        return false;
    }

    /**
     * Sets section field 1 to 1 on a kind 25 record, so layoutContent, measureWidths and paintSelf
     * skip it. Records of other kinds are left unchanged.
     */
    public static void setHidden(byte[] data) {
        if (data[0] == 25) {
            writeFieldInt(data, Board.sectionFields, 1, 1);
        }
    }

    /**
     * Sets section field 1 back to 0 on a kind 25 record. Records of other kinds are left
     * unchanged.
     */
    public static void clearHidden(byte[] data) {
        if (data[0] == 25) {
            writeFieldInt(data, Board.sectionFields, 1, 0);
        }
    }

}

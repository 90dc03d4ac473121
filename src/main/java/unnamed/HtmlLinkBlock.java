package unnamed;

/**
 * Layout element that renders a line of link text.
 */
public final class HtmlLinkBlock extends LayoutElement {
    
    public String text;
    public int colorIndex;
    public int focusColor;
    
    public HtmlLinkBlock() {
        flags = StringUtil.setFlag(flags, 2);
        margin = 0;
        setPadding(2, 2, 2, 2);
        
        // focusColor holds a value from the colors table (slot 327) and is returned as the fixed height.
        focusColor = AppConfig.colors[327];
    }
    
    public final int getPreferredHeight() {
        // The value from the colors table is used only when the element has a fixed height.
        if (!hasFixedHeight())
            return super.getPreferredHeight();
        return focusColor;
    }
    
    public final void paint(Graphics2 g) {
        // Background and icon first (used as a tool-bar button), then the text over them.
        super.paint(g);
        String tmp = text;
        if (StringUtil.isNotEmpty(tmp)) {
            g.setColor(colorIndex);
            g.drawString(tmp, bounds[0], bounds[1],
                            bounds[2], bounds[3], 2, 2);
        }
    }
}

package unnamed;

/**
 * Layout element that renders a line of link text.
 */
public final class HtmlLinkBlock extends LayoutElement {
    
    public String text;
    public int textColor;
    public int fixedHeight;
    
    public HtmlLinkBlock() {
        flags = StringUtil.setFlag(flags, 2);
        margin = 0;
        setPadding(2, 2, 2, 2);
        
        // fixedHeight holds a value from the colors table (slot 327) and is returned as the fixed height.
        fixedHeight = AppConfig.colors[327];
    }
    
    public final int getPreferredHeight() {
        // The value from the colors table is used only when the element has a fixed height.
        if (!hasFixedHeight())
            return super.getPreferredHeight();
        return fixedHeight;
    }
    
    public final void paint(Graphics2 g) {
        // Background and icon first (used as a tool-bar button), then the text over them.
        super.paint(g);
        if (StringUtil.isNotEmpty(text)) {
            g.setColor(textColor);
            g.drawString(text, bounds[0], bounds[1],
                            bounds[2], bounds[3], 2, 2);
        }
    }
}

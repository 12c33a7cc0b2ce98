// Stand-in for the graphical console host (not available here): a value ready to be shown.
package org.galvirio.ccs.gconsole.plugins.monitor;

import java.awt.Color;

/** Text, colours, alignment and tool tip of a shown value. */
public class FormattedValue {

    private final String text;
    private final Color fgColor;
    private final Color bgColor;
    private final int horizontalAlignment;
    private final String toolTip;
    private final boolean editable;

    public FormattedValue(String text, Color fgColor, Color bgColor, int horizontalAlignment, String toolTip, boolean editable) {
        this.text = text;
        this.fgColor = fgColor;
        this.bgColor = bgColor;
        this.horizontalAlignment = horizontalAlignment;
        this.toolTip = toolTip;
        this.editable = editable;
    }

    public String getText() {
        return text;
    }

    public Color getFgColor() {
        return fgColor;
    }

    public Color getBgColor() {
        return bgColor;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public String getToolTip() {
        return toolTip;
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    public String toString() {
        return text;
    }
}

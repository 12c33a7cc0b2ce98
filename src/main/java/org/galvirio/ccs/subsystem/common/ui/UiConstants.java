/*
 * Shared bold Tahoma font and muted colors for consistent status styling across panels.
 */
package org.galvirio.ccs.subsystem.common.ui;

import java.awt.Color;
import java.awt.Font;

public class UiConstants {
    public static final Font FONT = new Font( "Tahoma", Font.BOLD, 12 );
    /**
     * Each channel stops at 175 rather than 255, so these colors are darker than pure shades.
     */
    public static final Color RED = new Color(175, 0, 0);
    public static final Color GREEN = new Color(0, 175, 0);
    public static final Color BLUE = new Color(0, 75, 175);
    public static final Color PURPLE = new Color(175, 0, 175);
    public static final Color YELLOW = new Color(175, 175, 0);
}

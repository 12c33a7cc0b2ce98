// Stand-in for a console of FreeHEP JAS3 (FreeHEP application framework, not on Maven Central):
// a text page that shows what is written to its output streams.
package org.freehep.jas.plugin.console;

import java.io.OutputStream;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Console extends JScrollPane {

    private static final long serialVersionUID = 1L;

    private final JTextArea text = new JTextArea(20, 80);

    public Console() {
        text.setEditable(false);
        setViewportView(text);
    }

    /** A stream whose bytes are appended to the console (the style is not kept). */
    public OutputStream getOutputStream(Object style) {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                String s = new String(b, off, len);
                SwingUtilities.invokeLater(() -> text.append(s));
            }
        };
    }
}

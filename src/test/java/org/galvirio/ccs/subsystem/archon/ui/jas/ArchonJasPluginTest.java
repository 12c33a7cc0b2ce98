/*
 * Starts a console agent and the SimArchon subsystem, opens the Studio with the Archon plugin, and
 * drives its page the way a user would. An exposure time and a file path are typed, and Expose is
 * clicked, on the Swing event thread. The result label is then polled for up to 30 s until it
 * reports a mean flux. The test checks that the label begins with the image's absolute path and
 * that the written file's FITS checksum is correct. Both agents shut down in the finally block.
 */
package org.galvirio.ccs.subsystem.archon.ui.jas;

import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.find;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.shown;
import static org.galvirio.ccs.subsystem.common.ui.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.freehep.application.studio.Studio;
import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.utilities.image.FitsCheckSum;
import org.junit.jupiter.api.Test;

/** The Archon page of the FreeHEP Studio (under Xvfb), on the Archon stand-in. */
public class ArchonJasPluginTest extends CcsTestCaseTemplate {

    @Test
    public void exposeWritesAnImageAndShowsItsFlux() throws Exception {
        Agent studio = new Agent("studio", AgentInfo.AgentType.CONSOLE);
        studio.startAgent();
        Subsystem archon = BootUtils.getSubsystemFromFile("SimArchon");
        archon.startAgent();
        File image = File.createTempFile("archon", ".fits");
        image.deleteOnExit();
        try {
            Studio.getApplication().start(List.of(new ArchonJasPlugin()));
            // A one-element array lets the lambda hand back the button it found.
            JButton[] expose = new JButton[1];
            waitFor("no Expose button", () -> (expose[0] = shown(JButton.class, b -> b.getText().equals("Expose"))) != null);
            // The page is taken as the button's grandparent. Its labels and fields are found in
            // component order, so the third label holds the result and the first two fields hold
            // the time and the path.
            Container page = expose[0].getParent().getParent();
            JLabel result = find(page, JLabel.class).get(2);
            // The fields are set and the button is clicked in one task on the event thread, so the
            // click sees both values.
            SwingUtilities.invokeAndWait(() -> {
                List<JTextField> fields = find(page, JTextField.class);
                fields.get(0).setText("100");
                fields.get(1).setText(image.getPath());
                expose[0].doClick();
            });
            long end = System.currentTimeMillis() + 30_000;
            while (!result.getText().contains("mean flux")) {
                assertTrue(System.currentTimeMillis() < end, "no answer: " + result.getText());
                Thread.sleep(100);
            }
            assertTrue(result.getText().startsWith(image.getAbsolutePath()), result.getText());
            // Under the FITS checksum convention, a file with a correct CHECKSUM keyword has a
            // ones' complement sum of all ones, 0xFFFFFFFF.
            assertEquals(0xFFFFFFFFL, FitsCheckSum.checksum(Files.readAllBytes(image.toPath())));
        } finally {
            archon.shutdownAgent();
            studio.shutdownAgent();
        }
    }
}

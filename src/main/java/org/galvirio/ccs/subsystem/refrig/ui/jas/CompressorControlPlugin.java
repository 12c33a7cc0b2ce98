/*
 * Adds an optional console page whose control shows compressor state in a RefrigControlPanel. The
 * page is built from the key "compressorType" and the RefrigControl class. The control keeps the
 * command sender and panel made in getControlPanel. Its later calls and status messages then act
 * on that panel, so getControlPanel must run first.
 */
package org.galvirio.ccs.subsystem.refrig.ui.jas;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

import org.galvirio.ccs.bus.messages.EmbeddedObjectDeserializationException;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.gconsole.annotations.Plugin;
import org.galvirio.ccs.gconsole.base.Console;
import org.galvirio.ccs.gconsole.base.ConsolePlugin;
import org.galvirio.ccs.gconsole.base.OptionalPage;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.common.ui.jas.CommandSender;
import org.galvirio.ccs.subsystem.refrig.data.RefrigState;
import org.galvirio.ccs.subsystem.refrig.ui.RefrigControlPanel;

@Plugin(name="Compressor Control Plugin",
		description="Compressor Control Plugin")
public class CompressorControlPlugin extends ConsolePlugin {
			
	@Override
	public void initialize() {
		OptionalPage optPage = new RefrigOptionalPage("compressorType", RefrigControl.class);
        Console.getConsole().getOptionalPageService().add(optPage);
	}
	
	/**
	 * Serves as both the control and its own status listener, so status updates and command
	 * replies reach the same panel.
	 */
	static class RefrigControl implements Control, StatusMessageListener {
		private CommandSender cmdSender;
		private RefrigControlPanel ctrlPanel;
		
		@Override
		public void onStatusMessage(StatusMessage msg) {
			try {
				// Expects only StatusSubsystemData messages; the cast has no fallback.
				StatusSubsystemData sd = (StatusSubsystemData)msg;
				// Data under any other key is ignored; a value that fails to deserialize is logged
				// and dropped.
				if (sd.getDataKey().equals("RefrigState")) {
					updateControlPanel(sd.getSubsystemData().getValue());
				}
			} catch (EmbeddedObjectDeserializationException e) {
				Logger.getLogger(CompressorControlPlugin.class.getName()).log(Level.WARNING,
						"Could not deserialize embedded RefrigState", e);
			}
		}

		@Override
		public JPanel getControlPanel(CommandSender sndr) {
			// Stored for initControlPanel, which would fail with a null sender otherwise.
			cmdSender = sndr;
			return ctrlPanel = new RefrigControlPanel(sndr);
		}

		@Override
		public void initControlPanel() {
			// Relies on getControlPanel having set cmdSender; the reply, a RefrigState, goes to
			// the panel, which handles the sender's replies.
			cmdSender.sendCommand(true, null, "getSystemState");
		}

		@Override
		public void updateControlPanel(Object obj) {
			// The object must be a RefrigState; the panel must already exist.
			ctrlPanel.updateControlPanel((RefrigState)obj);
		}
		
		@Override
		public void disableSystem() {
			ctrlPanel.disableSystem();
		}

		@Override
		public StatusMessageListener getListener() {
			return this;
		}
	}
		
}

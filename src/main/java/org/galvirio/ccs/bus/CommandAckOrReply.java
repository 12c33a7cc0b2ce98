package org.galvirio.ccs.bus;

/** An answer of the old bus to a command: an acknowledgement or the reply. */
public abstract class CommandAckOrReply extends BusMessage {

    private static final long serialVersionUID = 1L;

    protected String correlId;
    protected Command originalCommand;

    public String getCorrelId() {
        return correlId;
    }

    public void setCorrelId(String correlId) {
        this.correlId = correlId;
    }

    public Command getOriginalCommand() {
        return originalCommand;
    }

    public void setOriginalCommand(Command originalCommand) {
        this.originalCommand = originalCommand;
    }

    /** The agent the answer goes back to: the sender of the command. */
    public String getDestination() {
        return originalCommand == null ? null : originalCommand.getOrigin();
    }

    @Override
    public PriorityLevel getPriorityLevel() {
        return PriorityLevel.OPERATION;
    }
}

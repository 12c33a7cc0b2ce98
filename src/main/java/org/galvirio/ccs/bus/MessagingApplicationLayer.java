package org.galvirio.ccs.bus;

import java.util.UUID;

import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Stamps outgoing commands and replies with token, origin and correlation id. Records, per thread,
 * the command being handled so a reply can be linked to it.
 */
public class MessagingApplicationLayer
{

    Logger logger = Logger.getLogger("org.galvirio.ccs.bus.layer");
    /**
     * Thread-local: replyForSending finds the command only when it runs on the thread that called
     * receivingCommand.
     */
    ThreadLocal<String> localOrigin = new ThreadLocal<>();
    ThreadLocal<Command> localCommand = new ThreadLocal<>();
    String token;

    public MessagingApplicationLayer()
    {
        // Random per-instance token, set as the key of every command sent through this layer.
        token = UUID.randomUUID().toString();
    }

    public String getToken()
    {
        return token;
    }
    volatile boolean replyRequested = true;

    /**
     * Useful to avoid using invertReplyStatus On an async bus. no reply waiting
     * usually the case for Publish. dispatch of status and Logs use a
     * pointToPointBus, but those are not interpreted as a command reply
     * anyway.... useless to wait for the reply
     *
     * @return
     */
    public boolean isReplyRequested()
    {
        return replyRequested;
    }

    /**
     * BUG TODO
     * <p>
     * invertReplyStatus
     *
     * I have no way to know that the command received will never be
     * replied-back by this asynchronous layer (publish-subscribe)
     *
     *
     * WORK AROUND : Must be also implemented in "Agent" class
     */
    public void noAutoReply()
    {
    }

    public Command commandForSending(Command cmd)
    {
        cmd.setKey(token);
        cmd.setOrigin(MessagingFactory.getInstance().getSubsystemName());
        // An existing correlation id is kept, so a command passed through again keeps its id.
        if (cmd.getCorrelId() == null)
        {
            cmd.setCorrelId(UUID.randomUUID().toString());
        }
        return cmd;
    }

    public CommandAckOrReply receivingReply(CommandAckOrReply e)
    {
        String local = MessagingFactory.getInstance().getSubsystemName();
        if (local == null)
        {
            logger.warn("TODO: modify subsystem name knowledge (BUG)");
        } else
        {
            // A reply is accepted silently only when its command's origin equals the local
            // subsystem name.
            Command cmd = e.getOriginalCommand();
            if (cmd == null)
            {
                logger.warn("null command in reply");
            } else if (local.equals(cmd.getOrigin()))
            {
                // OK
            } else
            {
                logger.warn("!!!!!! LOST REPLY!");
            }
        }
        // The reply is returned unchanged in every case; the checks above only log.
        return e;
    }

    public Command receivingCommand(Command cmd)
    {
        localOrigin.set(cmd.getOrigin());
        localCommand.set(cmd);
        return cmd;
    }

    public CommandAckOrReply replyForSending(CommandAckOrReply reply)
    {
        String destSystem = localOrigin.get();
        logger.info("REPLY destination:" + destSystem);
        // Set first, so a missing correlation id can be copied from the command.
        reply.setOriginalCommand(localCommand.get());
        // TODO WARNING!!!! This presumes the reply is for each command, one by one...
        if (reply.getCorrelId() == null)
        {
            Command original = reply.getOriginalCommand();
            if (original != null)
                reply.setCorrelId(reply.getOriginalCommand().getCorrelId());
            else
                reply.setCorrelId("no command correlation");
        }
        reply.setOrigin(MessagingFactory.getInstance().getSubsystemName());
        return reply;
    }

    /**
     * Pass-through hooks for statuses and logs, in both directions.
     */
    public Status statusForSending(Status status)
    {
        return status;
    }

    public LogEvent logForSending(LogEvent log)
    {
        return log;
    }

    public Status receivingStatus(Status status)
    {
        return status;
    }

    public LogEvent receivingLog(LogEvent log)
    {
        return log;
    }
}

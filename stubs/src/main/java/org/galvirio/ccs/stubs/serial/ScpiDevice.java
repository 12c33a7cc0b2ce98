// Base of the stand-ins of instruments that take SCPI text lines: a line (ended by LF, a CR before
// it dropped) holds commands separated by ';', each with an optional leading ':'. The answers of
// the queries among them go back as one line, joined by ';' and ended by CR LF; a line without a
// query is not answered.
package org.galvirio.ccs.stubs.serial;

import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

public abstract class ScpiDevice implements SerialLine.Device {

    private final StringBuilder pending = new StringBuilder();

    /** Runs one command; returns the answer of a query, else null. */
    protected abstract String execute(String command);

    @Override
    public synchronized void opened(SerialLine line) {
        pending.setLength(0);
    }

    @Override
    public synchronized void received(SerialLine line, byte[] data) {
        pending.append(new String(data, StandardCharsets.ISO_8859_1));
        int end;
        while ((end = pending.indexOf("\n")) >= 0) {
            String reply = answer(pending.substring(0, end));
            pending.delete(0, end + 1);
            if (reply != null) {
                byte[] bytes = (reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
                line.answer(bytes, 0, bytes.length);
            }
        }
    }

    /** Runs a line of commands; returns the answers of its queries, or null if it has none. */
    public synchronized String answer(String line) {
        StringJoiner replies = new StringJoiner(";");
        boolean query = false;
        for (String command : line.replace("\r", "").split(";")) {
            String reply = execute(command.trim().replaceFirst("^:", ""));
            if (reply != null) {
                replies.add(reply);
                query = true;
            }
        }
        return query ? replies.toString() : null;
    }
}

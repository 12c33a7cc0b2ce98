package org.galvirio.gruth;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Main;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.shell.JLineShell;
import org.galvirio.ccs.utilities.logging.StackTraceFormats;

/**
 * The script harness: runs each {@code .gru} command script named on its command line. A line
 * {@code start <description>} boots the subsystem of that description as {@code Main} does and
 * waits until it is operational; any other line is a console line
 * {@code <agent>[/component] <command> <args>}, sent over the bus as the typed console sends it,
 * then optionally {@code => <result>}, what the console must print for it ({@code OK} for a
 * command that gives nothing, {@code Error: <message>} for a failed one). A line without a result
 * must not fail. Blank lines and lines starting with {@code #} are skipped. Each line's outcome
 * goes to the static {@code report(String line, String failure)} of the class named by the system
 * property {@code gruth.resultReporter}; {@code gruth.criticalDiagnostic=OK_MARK} prints the lines
 * that passed, {@code gruth.traces} holding {@code NODE_BUILD} or {@code NODE_EVAL} prints each line
 * read or each reply. The subsystems are shut down at the end of each script.
 */
public class gru {

    public static void main(String[] args) throws IOException {
        Method report;
        try {
            report = Class.forName(System.getProperty("gruth.resultReporter", "org.galvirio.gruth.reports.FailsReporter"))
                    .getMethod("report", String.class, String.class);
        } catch (ReflectiveOperationException x) {
            throw new IllegalArgumentException("no result reporter", x);
        }
        String traces = System.getProperty("gruth.traces", "");
        boolean okMark = "OK_MARK".equals(System.getProperty("gruth.criticalDiagnostic"));
        for (String script : args) {
            Agent console = new Agent("gru-console-" + System.nanoTime(), AgentInfo.AgentType.CONSOLE);
            console.startAgent();
            JLineShell shell = new JLineShell(new Main.BusCommandSet(console), "");
            List<Subsystem> started = new ArrayList<>();
            try {
                for (String line : Files.readAllLines(Path.of(script))) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    int arrow = line.indexOf("=>");
                    String command = arrow < 0 ? line : line.substring(0, arrow).trim();
                    String expected = arrow < 0 ? null : line.substring(arrow + 2).trim();
                    if (traces.contains("NODE_BUILD")) {
                        System.out.println("gru: " + command + (expected == null ? "" : " => " + expected));
                    }
                    String failure;
                    try {
                        failure = command.startsWith("start ") ? start(command.substring(6).trim(), started)
                                : check(shell.execute(command), expected, traces.contains("NODE_EVAL"));
                    } catch (Exception x) {
                        failure = StackTraceFormats.toString(x);
                    }
                    if (failure != null) {
                        System.err.println("gru: FAILED " + script + ": " + line + " : " + failure);
                    } else if (okMark) {
                        System.out.println("gru: OK " + line);
                    }
                    try {
                        report.invoke(null, line, failure);
                    } catch (ReflectiveOperationException x) {
                        throw new IllegalStateException("the result reporter fails", x);
                    }
                }
            } finally {
                started.forEach(Subsystem::shutdownAgent);
                console.shutdownAgent();
            }
        }
    }

    private static String start(String description, List<Subsystem> started) throws InterruptedException {
        Subsystem s = BootUtils.getSubsystemFromFile(description);
        started.add(s);
        s.startAgent();
        boolean up = s.getAgentService(AgentStateService.class).waitFor(st -> st.isInState(PhaseState.OPERATIONAL), 60, TimeUnit.SECONDS);
        return up ? null : s.getName() + " not operational after 60 s";
    }

    private static String check(String reply, String expected, boolean trace) {
        if (trace) {
            System.out.println("gru: -> " + reply);
        }
        if (expected == null) {
            return reply.startsWith("Error:") ? reply : null;
        }
        return reply.trim().equals(expected) ? null : "gave \"" + reply + "\", not \"" + expected + "\"";
    }
}

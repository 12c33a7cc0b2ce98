package org.galvirio.ccs.subsystem.imagehandling;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.subsystem.imagehandling.imagedb.ImageFileDatabase;

/**
 * Runs the shell commands that handle an image's files, each through {@code bash -c} with the
 * file's environment, their output going to a log file, and records in the image-file database
 * how they went.
 */
public class CommandExecutor {

    private final ImageHandlingConfig config;
    private final Agent agent;
    private final ImageFileDatabase database;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "image-commands");
        t.setDaemon(true);
        return t;
    });

    /**
     * @param agent the agent that runs the commands, named in the logs; null in a tool
     * @param database where the operations are recorded; null to record nothing
     */
    public CommandExecutor(ImageHandlingConfig config, Agent agent, ImageFileDatabase database) {
        this.config = config;
        this.agent = agent;
        this.database = database;
    }

    /**
     * Copies again a file whose copy to the remote data facility is missing or failed: runs the
     * commands in turn, stopping at the first that fails, and records the operation
     * {@code usdf_fits_copy} of the file, its status being the last command's exit status.
     *
     * @return the log file of the commands, once they are done
     */
    public CompletableFuture<File> executeMissingFile(List<String> commands, File file, int fileId, Map<String, String> env) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                File log = File.createTempFile(file.getName() + "-", ".log");
                Files.writeString(log.toPath(), "# " + ImageFileDatabase.USDF_COPY + " of " + file
                        + (agent == null ? "" : " by " + agent.getName()) + "\n");
                long start = System.currentTimeMillis();
                int status = 0;
                for (String command : commands) {
                    ProcessBuilder pb = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true)
                            .redirectOutput(ProcessBuilder.Redirect.appendTo(log));
                    pb.environment().putAll(env);
                    status = pb.start().waitFor();
                    if (status != 0) {
                        break;
                    }
                }
                if (database != null) {
                    database.insertFileOperations(List.of(new ImageFileDatabase.Operation(fileId, ImageFileDatabase.USDF_COPY, status,
                            System.currentTimeMillis() - start, status == 0, status == 0 ? "" : "exit status " + status + ", see " + log)), true);
                }
                return log;
            } catch (IOException | SQLException x) {
                throw new CompletionException(x);
            } catch (InterruptedException x) {
                Thread.currentThread().interrupt();
                throw new CompletionException(x);
            }
        }, executor);
    }
}

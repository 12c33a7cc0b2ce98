/*
 * Resends the files that the image database reports as missing or failed for one observing day,
 * running one shell command per file through CommandExecutor. The arguments are the database URL,
 * the day, the command, an optional file limit and an optional thread count; the limit and thread
 * count both default to 1. The database query fills a shared queue once. A fixed pool of workers
 * drains that queue, and each worker builds a per-file environment and waits for that file's
 * command to finish before it takes the next file.
 */
package org.galvirio.ccs.subsystem.imagehandling;

import java.io.File;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.imagehandling.imagedb.ImageDatabaseService;
import org.galvirio.ccs.subsystem.imagehandling.imagedb.ImageFileDatabase;

public class Resender {

    private static final Logger LOG = Logger.getLogger(Resender.class.getName());

    public static void main(String[] args) throws SQLException, ExecutionException, InterruptedException {
        for (String arg : args) {
            System.out.println(arg);
        }
        // Arguments 0 to 2 are required, and fewer than three throw ArrayIndexOutOfBoundsException
        // before the database is opened.
        String dbURL = args[0];
        String dayobs = args[1];
        String command = args[2];
        int limit = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        int threads = args.length > 4 ? Integer.parseInt(args[4]) : 1;

        ImageDatabaseService imageDatabaseService = ImageDatabaseService.testInstance(dbURL);
        ImageFileDatabase ifd = new ImageFileDatabase(imageDatabaseService);
        ifd.openConnection();

        // All workers share one concurrent queue, so each file is removed by poll in exactly one
        // thread.
        Queue<ImageFileDatabase.MissingFile> missingFiles = new ConcurrentLinkedQueue<>(ifd.missingFailedUSDFFileNames(dayobs, limit));
        LOG.log(Level.INFO, "Found {0} files to resend for {1}", new Object[]{missingFiles.size(), dayobs});
        ImageHandlingConfig config = new ImageHandlingConfig();
        Map<String, String> env = new HashMap<>();
        env.put("USDF_BUCKET", config.usdfBucket);
        env.put("INSTRUMENT", config.instrument);
        env.put("USDF_MC_HOST", config.usdfHost);
        env.put("USDF_USE_S3DAEMON", "true");
        CommandExecutor commandExecutor = new CommandExecutor(config,null, ifd);
        Runnable task = () -> {
            try {
                while (true) {
                    ImageFileDatabase.MissingFile missingFile = missingFiles.poll();
                    if (missingFile == null) {
                        return;
                    }
                    LOG.log(Level.INFO, "Resending {0}", missingFile.file());
                    List<String> commands = Collections.singletonList(command);
                    File file = new File(missingFile.file());
                    String fileType = missingFile.fileType();
                    // Each file gets its own copy of the shared base environment, so per-file keys
                    // never appear in another thread's map.
                    Map<String, String> newEnv = new LinkedHashMap<>(env);
                    newEnv.put("FILETYPE", fileType);
                    newEnv.put("FILE", file.getAbsolutePath());
                    newEnv.put("DATE", missingFile.dayobs());
                    if("FITS".equals(missingFile.fileType())){
                        newEnv.put("FITSFILE", file.getAbsolutePath());
                    }
                    CompletableFuture<File> futureFile = commandExecutor.executeMissingFile(commands, file, missingFile.fileId(), newEnv);
                    // Blocking here keeps each worker to one command at a time, so at most the
                    // thread count of commands run at once.
                    File logFile = futureFile.get();
                    LOG.log(Level.INFO, "Log {0}", logFile);
                }
            } catch (Throwable t) {
                // Any failure, including an exception from the future, ends this worker's loop;
                // queued files are left to the other workers, or stay unsent if no worker remains.
                LOG.log(Level.SEVERE, "Error handling missing files", t);
            }
        };
        ExecutorService threadPool = Executors.newFixedThreadPool(threads);
        for (int i = 0; i < threads; i++) {
            threadPool.submit(task);
        }
        threadPool.shutdown();
        // main returns once all workers end or after one day, whichever comes first.
        threadPool.awaitTermination(1, TimeUnit.DAYS);
    }

}

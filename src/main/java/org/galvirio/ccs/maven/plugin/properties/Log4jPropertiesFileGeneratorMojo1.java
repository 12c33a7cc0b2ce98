package org.galvirio.ccs.maven.plugin.properties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

/**
 * Generate a log4j property file with the basic settings needed to run the LSST
 * CCS. The rootLogger's level is set to "info" and the console appender
 * stdout layout is:
 * <pre>
 * %d{ISO8601} - %m%n
 * </pre> You can set additional parameters or override the existing ones in the
 * file according to standard log4j property files specifications.
 *
 * @goal create-properties
 * @phase generate-sources
 */
public class Log4jPropertiesFileGeneratorMojo1 extends AbstractMojo {

    /**
     * The project currently being build.
     *
     * @parameter default-value="${project}"
     * @required
     * @readonly
     */
    private MavenProject mavenProject;

    /**
     * Location of the resources directory, leave the default value unless you
     * have a very good reason not to.
     *
     * @parameter default-value="${project.build.directory}/generated-resources"
     * @required
     */
    private String resourcesDirectory;

    /**
     * The output stream writer to write the new file.
     */
    private OutputStreamWriter out;

    /**
     * The system line separator.
     */
    static final String lineSeparator = System.getProperty("line.separator");

    /* (non-Javadoc)
     * @see org.apache.maven.plugin.Mojo#execute
     */
    public void execute() throws MojoExecutionException {
        try {

            if (!resourcesDirectory.endsWith("/")) {
                resourcesDirectory += "/";
            }

            File targetDirectory = new File(resourcesDirectory);
            // The result of mkdirs is not checked. If the directory cannot be created, the
            // FileOutputStream below throws and the catch turns that into a build error.
            targetDirectory.mkdirs();
            File f = new File(targetDirectory, "log4j.properties");
            // FileOutputStream truncates an existing log4j.properties, so each run replaces the
            // file instead of appending to it. The writer encodes text with the platform default
            // charset.
            out = new OutputStreamWriter(new FileOutputStream(f));
            getLog().info("Generating output file " + f.toString());
            
            // Root logger
            out.write("log4j.rootLogger=info, stdout" + lineSeparator);
            
            // Stdout appender
            out.write("log4j.appender.stdout=org.apache.log4j.ConsoleAppender" + lineSeparator);
            out.write("log4j.appender.stdout.layout=org.apache.log4j.PatternLayout" + lineSeparator);
            out.write("log4j.appender.stdout.layout.ConversionPattern=%d{ISO8601} - %m%n" + lineSeparator);
            
            // Basic debugging categories
            out.write("log4j.logger.net.aubourg=debug" + lineSeparator);
            out.write("log4j.logger.lsst=debug" + lineSeparator);
            out.write("log4j.logger.lsst.ccs.Subsystem=debug" + lineSeparator);
            out.write("log4j.logger.org.springframework.aop=DEBUG" + lineSeparator);
            out.write("log4j.logger.org.springframework=DEBUG" + lineSeparator);
            // This last entry is written without a line separator, so the generated file does not
            // end with one.
            out.write("log4j.logger.lsst.ccs.framework=debug");

            // Pushes buffered text through to the file. Until this runs, written entries may still
            // sit in the writer's buffer.
            out.flush();

        } catch (Exception e) {
            // Any I/O failure becomes a build error, and a partly written file may be left behind.
            throw new MojoExecutionException("Problem creating log4j.properties file ", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }


    }
}

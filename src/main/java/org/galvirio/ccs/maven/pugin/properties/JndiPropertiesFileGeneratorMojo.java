package org.galvirio.ccs.maven.pugin.properties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.maven.model.Profile;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

/**
 * Generate JNDI properties for the server we declared. The java naming
 * factory is used to define the JNDI properties. Each application server has
 * its own implementation of the java naming factory. <br> The Mojo uses the
 * following configuration:
 * <pre>
 * &lt;serverName&gt;localhost&lt;/serverName&gt;
 * &lt;serverPort&gt;3700&lt;/serverPort&gt;
 * </pre>
 *
 * @goal create-properties
 */
public class JndiPropertiesFileGeneratorMojo extends AbstractMojo {

    /**
     * Name of the server.
     *
     * @parameter expression="${serverName}" default-value="localhost"
     * @required
     */
    private String serverName;
    /**
     * Port number.
     *
     * @parameter expression="${serverPort}" default-value="3700"
     * @required
     */
    private String serverPort;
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
     * This set represents the server profiles we support. We first check if a
     * profile is active by comparing it with this set (other active profiles
     * are ignored).
     */
    static final Set<String> supportedServers = new HashSet<java.lang.String>();
    /**
     * The system line separator.
     */
    static final String lineSeparator;

    static {
        supportedServers.add("GlassFish3");
        supportedServers.add("JBoss");
        lineSeparator = System.getProperty("line.separator");
    }

    /* (non-Javadoc)
     * @see org.apache.maven.plugin.Mojo#execute
     */
    public void execute() throws MojoExecutionException {

        // The project's own active profiles come first, followed by each ancestor's in turn up to
        // the top pom.
        List<Profile> activeProfiles = getAllActiveProfiles(mavenProject);

        // This is a set, so the same supported id active in both the project and a parent counts
        // once and does not trip the more-than-one check.
        Set<String> activeServerProfile = new HashSet<String>();

        // We verify if one of the supported profiles is active
        for (Profile p : activeProfiles) {
            String id = p.getId();
            if (supportedServers.contains(id)) {
                activeServerProfile.add(id);
            }
        }

        // Both checks run before the directory or file is touched, so a rejected profile setup
        // writes nothing. Exactly one of GlassFish3 or JBoss must be active. For example, both
        // active fails, while one active alongside unrelated profiles passes.
        if (activeServerProfile.isEmpty()) {
            throw new MojoExecutionException("No Profiles were active" + " for the supported servers (JBoss,GlassFish3)."
             + " No Properties file has been generated ");
        } else if (activeServerProfile.size() != 1) {
            throw new MojoExecutionException("More than one Server profile has been activated: "
             + activeServerProfile + ". Please make sure to choose only one. No Properties file has been generated ");
        }

        try {

            if (!resourcesDirectory.endsWith("/")) {
                resourcesDirectory += "/";
            }

            File targetDirectory = new File(resourcesDirectory);
            targetDirectory.mkdirs();
            File f = new File(targetDirectory, "jndi.properties");
            out = new OutputStreamWriter(new FileOutputStream(f));
            // iterator().next() cannot fail here, because the checks above leave exactly one id in
            // the set.
            getLog().info(
                    "Generating output file " + f.toString() + " for " + activeServerProfile.iterator().next() + " server (" + serverName + ":" + serverPort + ")");

            // Only one branch can match because the set holds exactly one supported id.
            if (activeServerProfile.contains("JBoss")) {
                createJBossJndiProperties();
            } else if (activeServerProfile.contains("GlassFish3")) {
                createGlassFishJndiProperties();
            }

            out.flush();

        } catch (Exception e) {
            throw new MojoExecutionException("Problem creating jndi.properties file ", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    getLog().warn("Could not close jndi.properties file", e);
                }
            }
        }


    }

    /**
     * Create JNDI properties for JBoss.
     */
    void createJBossJndiProperties() throws IOException {

        out.write("java.naming.factory.initial=org.jnp.interfaces.NamingContextFactory" + lineSeparator);
        out.write("java.naming.factory.url.pkgs=org.jboss.naming" + lineSeparator);
        out.write("jboss.host=" + serverName + lineSeparator);
        out.write("java.naming.provider.url=jnp://" + serverName + ":" + serverPort);


    }

    /**
     * Create JNDI properties for GlassFish.
     */
    void createGlassFishJndiProperties() throws IOException {

        out.write("java.naming.factory.initial=com.sun.enterprise.naming.SerialInitContextFactory" + lineSeparator);
        out.write("java.naming.factory.url.pkgs=com.sun.enterprise.naming" + lineSeparator);
        out.write("java.naming.factory.state=com.sun.corba.ee.impl.presentation.rmi.JNDIStateFactoryImpl" + lineSeparator);
        out.write("org.omg.CORBA.ORBInitialHost=" + serverName + lineSeparator);
        // With the defaults this gives host localhost and port 3700.
        out.write("org.omg.CORBA.ORBInitialPort=" + serverPort);

    }

    /**
     * Retrieve a list of all active profiles from the input Maven project.
     * Profiles coming from the parent poms are also returned in this list.
     *
     * @param aMavenProject the Maven project
     * @return the list of all active profiles.
     */
    public static List<Profile> getAllActiveProfiles(MavenProject aMavenProject) {
        List<Profile> list = new ArrayList<Profile>();
        getAllActiveProfiles(aMavenProject, list);
        return list;
    }

    /**
     * Insert all active profiles from the input Maven project into the input
     * list. Profiles coming from the parent poms are also returned in this
     * list.
     *
     * @param aMavenProject the Maven project
     * @param aList the list of profiles
     */
    public static void getAllActiveProfiles(MavenProject aMavenProject,
            List<Profile> aList) {
        List profiles = aMavenProject.getActiveProfiles();
        for (int i = 0; i < profiles.size(); i++) {
            // Entries are appended to the caller's list, never replacing what is already there.
            // Each element is cast to Profile.
            aList.add((Profile) profiles.get(i));
        }
        MavenProject parent = aMavenProject.getParent();
        if (parent != null) {
            // Recursion stops at the pom whose getParent() is null. Each parent's profiles land
            // after its child's.
            getAllActiveProfiles(parent, aList);
        }
    }
}

/*
 * Maven goal, bound to the package phase, that writes an XML description of the built project.
 * execute sets up a DOM builder and an indenting transformer in static fields. It then calls
 * writeDistributionDefinitionFile, which builds a single ccs-distribution element and hands it to
 * writeXMLFile, which creates the target directory and serializes the document. The static fields
 * must be set by execute before either helper runs, and any failure is reported as a
 * MojoExecutionException.
 */
package org.galvirio.ccs.maven.plugin.distribution;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * @goal create-distribution-description
 *
 * @phase package
 */
public class DistributionMojo
        extends AbstractMojo {

    /**
     * The project currently being built.
     *
     * @parameter default-value="${project}"
     * @required
     * @readonly
     */
    private MavenProject mavenProject;

    /**
     * @parameter
     */
    private String projectType;

    /**
     * Joins the path segments so that the output path uses the host system's separator.
     */
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * Static so the static helpers can reach it; execute replaces it on every run.
     */
    private static DocumentBuilder docBuilder;
    private static Transformer transformer;

    public void execute() throws MojoExecutionException {
        try {
            // Create a DOM builder for the description document
            DocumentBuilderFactory docFactory =
                    DocumentBuilderFactory.newInstance();
            docBuilder = docFactory.newDocumentBuilder();

            // Create an indenting transformer that omits the XML declaration
            TransformerFactory transformerFactory =
                    TransformerFactory.newInstance();
            transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets two spaces per nesting level; the INDENT property alone does not fix the width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            writeDistributionDefinitionFile(mavenProject, "distribution.xml", projectType);            
        } catch (Exception ffe) {
            // This also rewraps MojoExecutionException from the helpers, so the caller sees this
            // message with the inner one as the cause.
            throw new MojoExecutionException("Problem creating distribution description file", ffe);
        }
    }

    private static void writeDistributionDefinitionFile(MavenProject mavenProject, String fileName, String projectType) throws MojoExecutionException {

        Document doc = docBuilder.newDocument();
        // root element
        Element rootElement = doc.createElement("ccs-distribution");
        rootElement.setAttribute("name", mavenProject.getArtifactId());
        rootElement.setAttribute("version", mavenProject.getArtifact().getBaseVersion());
        // For example, artifactId foo, base version 1.0-SNAPSHOT and packaging jar give
        // foo-1.0-SNAPSHOT.jar.
        rootElement.setAttribute("mainJar", mavenProject.getArtifactId() + "-" + mavenProject.getArtifact().getBaseVersion() + "." + mavenProject.getPackaging());
        // The type attribute is left out entirely when the parameter is null or empty.
        if (projectType != null && !"".equals(projectType)) {
            rootElement.setAttribute("type", projectType);
        }

        
        doc.appendChild(rootElement);

        DOMSource source = new DOMSource(doc);
        String buildDirectory = mavenProject.getBuild().getDirectory();
        // For example, a build directory of target becomes target/distribution/etc/DIST-INF on
        // Unix.
        buildDirectory += FILE_SEPARATOR + "distribution" + FILE_SEPARATOR + "etc" + FILE_SEPARATOR + "DIST-INF";
        writeXMLFile(transformer, source, buildDirectory, fileName);
    }

    /**
     * Copies four coordinates of an artifact onto an element as attributes.
     */
    private static void addArtifactInformation(Element el, Artifact ar) {
        el.setAttribute("artifactId", ar.getArtifactId());
        el.setAttribute("groupId", ar.getGroupId());
        el.setAttribute("version", ar.getBaseVersion());
        el.setAttribute("scope", ar.getScope());
    }

    private static void writeXMLFile(Transformer t, DOMSource source, String outputDirectory, String fileName) throws MojoExecutionException {
        try {
            File dirFile = new File(outputDirectory);
            // The result of mkdirs is ignored; if the directory cannot be made, opening the stream
            // below fails and that failure is wrapped.
            dirFile.mkdirs();
            File outputFile = new File(outputDirectory, fileName);
            // Overwrites any existing file, and try-with-resources closes the stream even when
            // transform throws.
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                StreamResult result = new StreamResult(out);
                t.transform(source, result);
            }
        } catch (Exception e) {
            throw new MojoExecutionException("Problem creating distribution description file", e);
        }
    }
}

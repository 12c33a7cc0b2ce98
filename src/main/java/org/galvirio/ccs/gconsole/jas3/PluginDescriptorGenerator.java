/*
 * Annotation processor that turns the classes annotated with @Plugin into entries of one XML
 * plugin descriptor, PLUGIN-inf/plugins.xml, in the source output location. In each round, process
 * checks every annotated element and reads its annotation values. It appends a plugin element
 * under a plugins root that is created when the first valid element is met. After the loop, any
 * document built is pretty-printed through the Filer.
 */
package org.galvirio.ccs.gconsole.jas3;

import java.io.IOException;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.galvirio.ccs.gconsole.Plugin;

@SupportedAnnotationTypes("org.galvirio.ccs.gconsole.Plugin")
public class PluginDescriptorGenerator extends AbstractProcessor {

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        org.dom4j.Document document = null;
        for (Element e : roundEnv.getElementsAnnotatedWith(Plugin.class)) {
            // An element is accepted only if it is a class, is assignable to ConsolePlugin, and
            // sits directly in a package, which means it is top-level.
            if (e.getKind() != ElementKind.CLASS || !processingEnv.getTypeUtils().isAssignable(e.asType(), processingEnv.getElementUtils().getTypeElement("org.galvirio.ccs.gconsole.base.ConsolePlugin").asType()) || e.getEnclosingElement().getKind()!=ElementKind.PACKAGE) {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Invalid plugin: " + e + ". Only top-level non-abstract subclasses of ConsolePlugin can be annotated with @Plugin.");
                // Returning here ends the round before the writing step, so no descriptor is
                // written for this round.
                return true;
            }
            org.dom4j.Element pe;
            TypeElement te = (TypeElement) e;
            Plugin ann = e.getAnnotation(Plugin.class);
            String name = ann.name();
            // An empty name falls back to the simple class name; for example, a class
            // a.b.FooPlugin with name "" gets "FooPlugin".
            if( name.isEmpty() ) {
                name = te.getSimpleName().toString();
            }
            String author = ann.author();
            String version = ann.version();
            String category = ann.category();
            String shortDescription = ann.shortDescription();
            String description = ann.description();
            boolean loadAtStart = ann.loadAtStart();
            // The root is created lazily, so a round with no valid plugins leaves document null
            // and writes nothing.
            if( document==null ) {
                document = DocumentHelper.createDocument();
                pe = document.addElement("plugins");
            } else {
                pe = document.getRootElement();
            }
            // pe now points at the new plugin element rather than the root.
            pe = pe.addElement("plugin");
            org.dom4j.Element xe = pe.addElement("information");
            xe.addElement("name").addText(name);
            xe.addElement("author").addText(author);
            xe.addElement("version").addText(version);
            xe.addElement("category").addText(category);
            // The two description elements are told apart only by the kind="short" attribute.
            xe.addElement("description").addAttribute("kind", "short").addText(shortDescription);
            xe.addElement("description").addText(description);
            if( loadAtStart ) {
                // The flag is stored as an empty marker element: present means true, absent means
                // false.
                xe.addElement("load-at-start");
            }
            pe.addElement("plugin-desc").addAttribute("class", te.getQualifiedName().toString());
        }
        if( document!=null ) {
            try {
                // With an empty package argument, the relative name is resolved directly under the
                // source output root.
                FileObject fo = processingEnv.getFiler().createResource(StandardLocation.SOURCE_OUTPUT, "", "PLUGIN-inf/plugins.xml");
                OutputFormat format = OutputFormat.createPrettyPrint();
                XMLWriter writer = new XMLWriter(fo.openOutputStream(), format);
                try {
                    writer.write(document);
                } finally {
                    // The writer is closed even when write fails, and the failure still reaches
                    // the catch below.
                    writer.close();
                }
            } catch (IOException x) {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Error eriting plugin descriptor file: " + x);
            }
        }
        // Returning true claims @Plugin, so other processors are not offered it.
        return true;
    }

}

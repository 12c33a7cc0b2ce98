package org.galvirio.ccs.description.groovy;

import groovy.lang.Closure;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.GroovyShell;
import groovy.util.DelegatingScript;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.ResourceGroovyMethods;
import org.galvirio.ccs.description.ComponentNodeBuilder;
import org.galvirio.ccs.description.DescriptiveNode;
import org.galvirio.gruth.jutils.MapArgs;

/**
 * Reads a Groovy description file into a tree of {@link DescriptiveNode}s. The file runs with this
 * builder as its delegate: a call of a method the builder doesn't have declares a node named by
 * the method, {@code name(Class, ctorArgs..., param: value, ...) { children }}. The builder also
 * gives the file {@link #ref(String)} and {@link #getBuildProperties() buildProperties}.
 */
public class GroovyComponentBuilder extends GroovyObjectSupport {

    private static final Pattern NODE_NAME = Pattern.compile("[A-Za-z0-9_-]+");

    private Properties buildProperties = new Properties();
    private DescriptiveNode top;
    private DescriptiveNode current;

    /** The properties given to the build; empty when none were given. */
    public Properties getBuildProperties() {
        return buildProperties;
    }

    public void setBuildProperties(Properties buildProperties) {
        this.buildProperties = buildProperties;
    }

    /** A reference to the component at this path, set when the tree is built. */
    public ComponentNodeBuilder.Reference ref(String path) {
        return new ComponentNodeBuilder.Reference(path);
    }

    /**
     * The base class of description scripts. Every script class has a static {@code main(String[])},
     * which would take the calls of a node named main: this method passes them to the builder.
     */
    public abstract static class DescriptionScript extends DelegatingScript {

        public Object main(Object... args) {
            return ((GroovyComponentBuilder) getDelegate()).invokeMethod("main", args);
        }
    }

    /** Runs the description file and gives its top node. */
    public DescriptiveNode readDescription(URL url) {
        CompilerConfiguration config = new CompilerConfiguration();
        config.setScriptBaseClass(DescriptionScript.class.getName());
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        GroovyShell shell = new GroovyShell(loader != null ? loader : getClass().getClassLoader(), config);
        // A class name of its own, so that the file's name (the script's class name) can be a variable's.
        String text;
        try {
            text = ResourceGroovyMethods.getText(url, "UTF-8");
        } catch (IOException x) {
            throw new IllegalArgumentException("Cannot read the description " + url, x);
        }
        DelegatingScript script = (DelegatingScript) shell.parse(new GroovyCodeSource(text, "description_script", GroovyShell.DEFAULT_CODE_BASE));
        script.setDelegate(this);
        script.run();
        if (top == null) {
            throw new IllegalArgumentException("The description " + url + " declares no node");
        }
        return top;
    }

    @Override
    public Object invokeMethod(String name, Object args) {
        Object[] a = InvokerHelper.asArray(args);
        if (!getMetaClass().respondsTo(this, name, a).isEmpty()) {
            return getMetaClass().invokeMethod(this, name, a);
        }
        addNode(name, a);
        return null;
    }

    private void addNode(String name, Object[] args) {
        if (!NODE_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid groovy node name \"" + name + "\": a node name is made of letters, digits, '_' and '-'");
        }
        List<Object> positional = new ArrayList<>(Arrays.asList(args));
        Closure<?> body = null;
        if (!positional.isEmpty() && positional.get(positional.size() - 1) instanceof Closure) {
            body = (Closure<?>) positional.remove(positional.size() - 1);
        }
        Map<String, Object> named = new LinkedHashMap<>();
        if (positional.size() > 1 && positional.get(0) instanceof Map && positional.get(1) instanceof Class) {
            ((Map<?, ?>) positional.remove(0)).forEach((k, v) -> named.put(k.toString(), v));
        }
        if (positional.isEmpty() || !(positional.get(0) instanceof Class)) {
            throw new IllegalArgumentException("Node " + name + ": the first argument must be the class to build");
        }
        DescriptiveNode node = new DescriptiveNode(current, name, new MapArgs(named, positional));
        if (current != null) {
            current.addChild(node);
        } else if (top == null) {
            top = node;
        } else {
            throw new IllegalArgumentException("A description has one top node: " + name + " comes after " + top.getName());
        }
        if (body != null) {
            DescriptiveNode saved = current;
            current = node;
            try {
                body.setDelegate(this);
                body.setResolveStrategy(Closure.DELEGATE_FIRST);
                body.call();
            } finally {
                current = saved;
            }
        }
    }
}

/*
 * Groovy builder that runs a closure with itself as delegate and records each method call made
 * inside it as a child DescriptiveNode of a "__calls__" node. That node is added under the given
 * support node. Every recorded call returns null.
 */
package org.galvirio.gruth.nodes;

import groovy.lang.Closure;
import groovy.lang.GroovyObjectSupport;

import java.util.List;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.galvirio.ccs.description.DescriptiveNode;
import org.galvirio.gruth.jutils.MapArgs;

@Deprecated
public class MethodCallsBuilder extends GroovyObjectSupport {

    private DescriptiveNode parent;

    public MethodCallsBuilder(DescriptiveNode support, Closure callsDescription) {
        // The container node is attached before the closure runs so every recorded call lands
        // beneath it.
        parent = new DescriptiveNode(support, "__calls__");
        support.addChild(parent);
        // The delegate must be set before the call so that method calls the closure cannot resolve
        // reach this builder.
        callsDescription.setDelegate(this);
        callsDescription.call(this);
    }

    public Object invokeMethod(String methodName) {
        // A call without arguments yields a node with a null argument map.
        return invokeMethod(methodName, null);
    }

    @Override
    public Object invokeMethod(String methodName, Object args) {
        String name = methodName;
        return doInvokeMethod(methodName, name, args);
    }

    protected Object doInvokeMethod(String methodName, String name, Object args) {
        MapArgs argsMap = null;
        if (args != null) {
            if (args instanceof MapArgs) {
                argsMap = (MapArgs) args;
            } else {
                // Non-MapArgs arguments are flattened to a list and wrapped as a raw positional
                // MapArgs.
                List list = InvokerHelper.asList(args);
                Object[] array = list.toArray(new Object[list.size()]);
                argsMap = MapArgs.rawList(array);
            }

        }
        DescriptiveNode child = new DescriptiveNode(parent, name, argsMap);
        parent.addChild(child);
        return null;
    }
}

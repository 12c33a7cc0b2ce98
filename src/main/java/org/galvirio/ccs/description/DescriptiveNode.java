package org.galvirio.ccs.description;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galvirio.gruth.jutils.MapArgs;

/**
 * A node of a description as it is written, before anything is built: its name, its arguments
 * and its children in the order written.
 */
public class DescriptiveNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DescriptiveNode parent;
    private final String name;
    private final MapArgs args;
    private final List<DescriptiveNode> children = new ArrayList<>();

    public DescriptiveNode(DescriptiveNode parent, String name) {
        this(parent, name, null);
    }

    /** A null args stands for no arguments. */
    public DescriptiveNode(DescriptiveNode parent, String name, MapArgs args) {
        this.parent = parent;
        this.name = name;
        this.args = args == null ? MapArgs.rawList(new Object[0]) : args;
    }

    public void addChild(DescriptiveNode child) {
        children.add(child);
    }

    public String getName() {
        return name;
    }

    public MapArgs getArgs() {
        return args;
    }

    public List<DescriptiveNode> getChildren() {
        return Collections.unmodifiableList(children);
    }
}

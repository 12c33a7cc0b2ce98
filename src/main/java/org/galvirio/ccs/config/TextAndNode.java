/*
 * Holds a description's source text together with the DescriptiveNode tree read from it, so both
 * serialize as one value; toString gives back the text alone.
 */
package org.galvirio.ccs.config;

import java.io.Serializable;

import org.galvirio.ccs.description.DescriptiveNode;

/** The source of a description and the node tree read from it. */
public class TextAndNode implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String text;
    private final DescriptiveNode node;

    public TextAndNode(String text, DescriptiveNode node) {
        this.text = text;
        this.node = node;
    }

    public String getText() {
        return text;
    }

    /**
     * Gives the description's node tree as read, not a built ComponentNode.
     */
    public DescriptiveNode getComponentNode() {
        return node;
    }

    @Override
    public String toString() {
        return text;
    }
}

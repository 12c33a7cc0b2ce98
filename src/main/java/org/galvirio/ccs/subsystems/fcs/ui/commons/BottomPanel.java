package org.galvirio.ccs.subsystems.fcs.ui.commons;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The bottom of a page: a tree of the panels of a {@link GatherPanel}, as {@link #createNodes}
 * arranges them, and the panel of the node selected beside it.
 */
public abstract class BottomPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    protected GatherPanel gatherPanel;

    public BottomPanel(GatherPanel gatherPanel, String title) {
        super(new BorderLayout());
        this.gatherPanel = gatherPanel;
        DefaultMutableTreeNode top = new DefaultMutableTreeNode(title);
        createNodes(top);
        JTree tree = new JTree(top);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JPanel());
        tree.addTreeSelectionListener(e -> {
            Object node = e.getPath().getLastPathComponent();
            Object shown = ((DefaultMutableTreeNode) node).getUserObject();
            if (shown instanceof Component) {
                split.setRightComponent((Component) shown);
            }
        });
        add(split, BorderLayout.CENTER);
    }

    /** Adds the nodes of the panels under the top node. */
    public abstract void createNodes(DefaultMutableTreeNode top);
}

/*
 * A module that holds links to other modules: main is marked for resource injection, left and
 * child come from the constructor, and right is looked up by name in initModule. Until initModule
 * runs, getRight returns null.
 */
package org.galvirio.ccs.node_building;

import java.beans.ConstructorProperties;

import javax.annotation.Resource;

import org.galvirio.ccs.framework.Module;

public class ChildWithReferences extends Module {

    @Resource
    private Module main;
    private Module left;
    private Module child;
    private Module right;
    private String rightName;

    public ChildWithReferences(String name, Module left, Module child, String rightName) {
        super(name);
        this.left = left;
        this.child = child;
        this.rightName = rightName;
    }

    @ConstructorProperties(value = {"name", "child", "rightName"})
    public ChildWithReferences(String name, Module child, String rightName) {
        super(name);
        this.child = child;
        this.rightName = rightName;
    }

    /**
     * Leaves left and child null.
     */
    @ConstructorProperties(value = {"name", "rightName"})
    public ChildWithReferences(String name, String rightName) {
        super(name);
        this.rightName = rightName;
    }

    public Module getMain() {
        return main;
    }

    public Module getLeft() {
        return left;
    }

    public Module getChild() {
        return child;
    }

    public Module getRight() {
        return right;
    }

    public String getRightName() {
        return rightName;
    }

    /**
     * Run this only after the component named by rightName exists. With a null rightName, right
     * stays null, and a component that is not a Module fails the cast with ClassCastException.
     */
    public void initModule() {
        if (rightName != null) {
            Module right = (Module) getComponentByName(rightName);
            this.right = right;
        }
    }

    @Override
    public String toString() {
        // Prints names rather than whole modules, and "null" for unset links.
        return "ChildWithReferences{"
                + "name=" + getName()
                + ", main=" + (main != null ? main.getName() : "null")
                + ", left=" + (left != null ? left.getName() : "null")
                + ", child=" + (child != null ? child.getName() : "null")
                + ", right=" + (right != null ? right.getName() : "null") + "} ";
    }

}

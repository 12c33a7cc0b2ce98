/*
 * Builds named configurations with the builder and checks several things. It checks field
 * assignment, constructor choice, string interpolation, node-name checks, private-field setting,
 * build order, path lookup, cross-references and property-driven values. Each test reads the
 * results back through the returned lookup, either by path or by listing children and descendants
 * by type.
 */
package org.galvirio.ccs.description;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;

public class NodeBuildingTest {

    /**
     * This is the configuration name used by the direct-build test.
     */
    private final static String simpleParmsAPath = "simpleParmsA";

    @Test
    public void testSimpleParmsDirectBuild() throws Exception {
        ComponentLookup lookupService = ComponentNodeBuilder.buildComponentNode(simpleParmsAPath);
        ComponentNode mainComponent = lookupService.getNodeByPath("");
        ComponentNoConstructor main = (ComponentNoConstructor) mainComponent.getComponent();
        // allIsSet needs aBool to be true and aDouble to be nonzero, so the configuration must set
        // both.
        Assert.assertTrue("all fields should have been set : " + main.toString(), main.allIsSet());
        Assert.assertEquals("greet should be set", "Hello", main.greet);
        // The setter adds "Setter" to the configured value, so the expected text ends with that
        // suffix.
        Assert.assertEquals("otherGreet provides a setter method", "HiFromSetter", main.greetFrom);
        Map<String, ComponentNoConstructor> children = lookupService.getChildren(mainComponent, ComponentNoConstructor.class);
        Assert.assertTrue(children.size() > 0);
        for (Map.Entry<String, ComponentNoConstructor> entry : children.entrySet()) {
            ComponentNoConstructor comp = entry.getValue();
            int nArgs = 0;
            if (comp instanceof ComponentPartialConstructors) {
                nArgs = 2;
            } else if (comp instanceof ComponentFullConstructor) {
                nArgs = 7;
            }
            Assert.assertEquals("Constructor with " + nArgs + " arguments should have been called for " + comp, nArgs, comp.nArgs);

            // Equality ignores nArgs, anInt and greetFrom, and it accepts subclass instances.
            // Because of that, children built by different constructors can still equal main.
            Assert.assertEquals("main module and " + entry.getKey() + " child should be equal", main, comp);
        }
    }

    @Test
    public void testInterpolatedStrings() throws Exception {
        ComponentLookup lookupService = ComponentNodeBuilder.buildComponentNode("interpolatedString");
        ComponentNode mainComponent = lookupService.getNodeByPath("");
        ComponentNoConstructor mainModule = (ComponentNoConstructor) mainComponent.getComponent();
        Map<String, ComponentNoConstructor> children = lookupService.getChildren(mainComponent, ComponentNoConstructor.class);
        Assert.assertTrue(children.size() > 0);
        for (Map.Entry<String, ComponentNoConstructor> entry : children.entrySet()) {
            ComponentNoConstructor comp = entry.getValue();
            // Only greet is compared, so each child's interpolated string must resolve to the same
            // text as the main module's.
            Assert.assertEquals("main module and " + entry.getKey() + " child should be equal", mainModule.greet, comp.greet);
        }
    }

    @Test
    public void testInvalidNodeName() throws Exception {
        try {
            ComponentNodeBuilder.buildComponentNode("invalidNodeName");
            Assert.assertTrue(false);
        } catch (Exception e) {
            // This should happen
            Assert.assertTrue(e.getMessage().contains("Invalid groovy node name"));
        }
    }

    @Test
    public void testPrivateParmsGroovyStrategy() throws Exception {
        ComponentLookup lookupService = ComponentNodeBuilder.buildComponentNode("privateParms");
        // The empty path resolves to the top component.
        ComponentPrivateParms comp = (ComponentPrivateParms) lookupService.getComponentByPath("");
        // the following fields are private but still can be set.
        Assert.assertEquals(3, comp.getI());
        Assert.assertEquals("greet", comp.getS());
        Assert.assertEquals(33.33, comp.getD(), 0.1);
        Assert.assertEquals(4, comp.getBaseInt());
    }

    @Test
    public void testNodeBuildingOrder() throws Exception {
        ComponentNodeBuilder.buildComponentNode("nodeWalkTest");
        List<String> order = NodeWalkComp.order;
        String orderS = "";
        for (String s : order) {
            orderS += s;
        }
        // Eight setI calls are expected in the order 0 through 7, joined into one string. The list
        // is static and not cleared, so any appends made earlier in the same JVM would appear in
        // this string.
        Assert.assertEquals("components are not built in the right order", "01234567", orderS);
    }

    @Test
    public void testComponentLookup() throws Exception {
        ComponentLookup lookup = ComponentNodeBuilder.buildComponentNode("deepStructure");
        // The top node's key comes from the configuration, not from the path "".
        Assert.assertEquals("main", lookup.getTopComponentNode().getKey());

        Object comp4 = lookup.getComponentByPath("comp1/comp4");
        Assert.assertNotNull("comp3 should exist", comp4);
        Assert.assertEquals("name of component should be comp4", "comp4", lookup.getNameOfComponent(comp4));
        Assert.assertTrue(lookup.containsComponent(comp4));
        Assert.assertNull("non existing component", lookup.getComponentByPath("wrongName"));
        List<BaseComponent> baseCompChildren = lookup.listChildren(lookup.getNodeByPath("comp1"), BaseComponent.class);
        // Only the children of comp1 that are BaseComponent instances are listed, and exactly 2
        // are expected.
        Assert.assertEquals(2L, baseCompChildren.size());

        ComponentNode parent = lookup.getNodeByPath("comp6/comp7").getParent();
        Assert.assertEquals("comp6", parent.getKey());
        // The parent node found through comp7 must hold the same instance that a direct path
        // lookup returns.
        Assert.assertSame(lookup.getComponentByPath("comp6"), parent.getComponent());
        Assert.assertEquals("wrong path", "comp1/comp4/comp5", lookup.getNodeByPath("comp1/comp4/comp5").getPath());
    }

    @Test
    public void testReference() throws Exception {
        ComponentLookup lookup = ComponentNodeBuilder.buildComponentNode("reference");
        ClassWithReference main = (ClassWithReference) lookup.getComponentByPath("");
        ComponentNoConstructor obj = (ComponentNoConstructor) lookup.getComponentByPath("object");
        ClassWithReference obj2 = (ClassWithReference) lookup.getComponentByPath("object2");
        ClassWithReference obj3 = (ClassWithReference) lookup.getComponentByPath("object3");
        ClassWithReference obj4 = (ClassWithReference) lookup.getComponentByPath("object4");
        ClassWithReference obj5 = (ClassWithReference) lookup.getComponentByPath("object5");
        // References must resolve to the very instances held by the lookup, not to copies.
        Assert.assertSame(main.obj, obj);
        Assert.assertSame(obj2.obj, obj);
        Object[] array = obj2.objArray;
        Assert.assertSame(obj, array[0]);
        Map map = obj3.objMap;
        Assert.assertSame(obj, map.get("object"));
        Assert.assertSame(obj2, map.get("object2"));
        Set set = obj4.objSet;
        Assert.assertTrue(set.contains(obj3));
        Assert.assertTrue(set.contains(obj2));
        Assert.assertTrue(set.contains(obj));
        List list = obj5.objList;
        // List positions follow the declared order, from object to object4.
        Assert.assertSame(obj, list.get(0));
        Assert.assertSame(obj2, list.get(1));
        Assert.assertSame(obj3, list.get(2));
        Assert.assertSame(obj4, list.get(3));
    }

    @Test
    public void testGroovyConfiguration() throws Exception {
        Properties props = new Properties();
        int numberOfNodes = 7;
        // Each property key is either a plain name or "nodeKey/attribute". The per-node keys let
        // one node's value be overridden.
        props.setProperty("numberOfNodes", String.valueOf(numberOfNodes));
        // set double values
        // There is no ConfigurationParameter annotation for the aDouble and intArray attributes
        props.setProperty("object0/aDouble", String.valueOf(0.));
        props.setProperty("object6/aDouble", String.valueOf(6));
        // set Array values
        props.setProperty("object5/intArray", "[0,1,2,3,4,5]");
        props.setProperty("object4/intArray", "[0,1,2,3,4]");

        ComponentLookup lookup = ComponentNodeBuilder.buildComponentNode("buildProperties", null, props);
        List<ComponentNoConstructor> descendants = lookup.listDescendants(null, ComponentNoConstructor.class);
        // The configuration creates as many nodes as numberOfNodes says, here 7.
        Assert.assertEquals(numberOfNodes, descendants.size());
        for (ComponentNoConstructor c : descendants) {
            ComponentNode n = lookup.getComponentNodeForObject(c);
            String aDoublePropName = n.getKey() + "/aDouble";
            // Nodes without their own property are expected to hold -99. For example, object6
            // gives 6.0, object0 gives 0.0 and object1 gives -99.0.
            String aDoublePropValue = props.getProperty(aDoublePropName, "-99.");
            Assert.assertEquals("Checking a double property value", Double.parseDouble(aDoublePropValue), c.aDouble, 0.001);

            String intArrayPropName = n.getKey() + "/intArray";
            String intArrayPropValue = props.getProperty(intArrayPropName, "[]");
            // The array text is converted the same way to get the expected length. For example,
            // object5 gives 6, object4 gives 5, and the default "[]" gives 0.
            Assert.assertEquals("Checking an int array property value", ((int[]) InputConversionEngine.convertArgToType(intArrayPropValue, int[].class)).length, c.intArray.length);
        }
    }

}

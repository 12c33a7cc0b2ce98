/*
 * Builds component trees from named configurations and checks how anInt was set. It checks that
 * the builder leaves the overriding setter uncalled, and that a configuration setting the
 * annotated parameter fails to build.
 */
package org.galvirio.ccs.description;

import org.junit.Assert;
import org.junit.Test;

public class FieldSettingTest {

    @Test
    public void testSetterMethodInvocation() throws Exception {
        ComponentLookup lookupService = ComponentNodeBuilder.buildComponentNode("fieldSetting");
        ComponentNode component = lookupService.getNodeByPath("");
        ComponentFullConstructor main = (ComponentFullConstructor) component.getComponent();
        Assert.assertNotNull(main);
        // The value 56 comes from the no-argument constructor, and the zero setter count shows the
        // builder never called setAnInt.
        Assert.assertEquals(56, main.getAnInt());
        Assert.assertEquals(0, main.getSetterCountInvocation());
        ComponentNode component1 = lookupService.getNodeByPath("comp1");
        ComponentFullConstructor c1 = (ComponentFullConstructor) component1.getComponent();
        Assert.assertNotNull(c1);
        // comp1 holds the default 0. None of its constructors assign anInt, and the setter was not
        // called either.
        Assert.assertEquals(0, c1.getAnInt());
        Assert.assertEquals(0, c1.getSetterCountInvocation());
        ComponentNode component2 = lookupService.getNodeByPath("comp2");
        ComponentFullConstructor c2 = (ComponentFullConstructor) component2.getComponent();
        Assert.assertNotNull(c2);
        Assert.assertEquals(56, c2.getAnInt());
        Assert.assertEquals(0, c2.getSetterCountInvocation());
    }

    @Test
    public void configParameterSetterMethodInvocation() throws Exception {
        try {
            // This build is expected to throw. Reaching the next line fails the test.
            ComponentNodeBuilder.buildComponentNode("configFieldSetting");
            Assert.assertTrue(false);
        } catch (Exception e) {
            // building is expected to fail
        }
    }
}

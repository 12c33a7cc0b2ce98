/*
 * Builds the SAL class map for every dictionary configuration of the AUXTEL camera under each SAL
 * type. Only the map for the bonn-shutter agent under the settings-applied type is kept. It is
 * rendered as classMap.put source lines, and that text must equal the expected string exactly, so
 * entry order, spacing and newlines all count.
 */
package org.galvirio.ccs.subsystem.ocsbridge.xml;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.junit.Test;
import org.galvirio.ccs.camera.Camera;
import org.galvirio.ccs.camera.sal.classes.SALClassDescriptionMaker;
import org.galvirio.ccs.camera.sal.xml.MakeXMLConfiguration;
import org.galvirio.ccs.camera.sal.xml.XMLMaker2;
import org.testng.Assert;

/**
 * Derives the SAL class map from the dictionary configurations of the AuxTel
 * camera for every SAL type, and checks that the class map entries generated
 * for the bonn-shutter settings-applied events match the expected ones.
 */
public class DeriveClassMapFromDictionaryTest {

    private static final Logger LOG = Logger.getLogger(DeriveClassMapFromDictionaryTest.class.getName());
    /**
     * Gives one line per event, mapping the topic name to its event class. Each line ends in a
     * newline, including the last, because the generator appends one after every entry.
     */
    private final String result = "classMap.put(\"ATCamera_logevent_bonn_shutter_Device_Devices\", org.galvirio.sal.atcamera.event.Bonn_shutter_Device_DevicesConfigurationEvent.class);\n"
            + "classMap.put(\"ATCamera_logevent_bonn_shutter_Device_General\", org.galvirio.sal.atcamera.event.Bonn_shutter_Device_GeneralConfigurationEvent.class);\n"
            + "classMap.put(\"ATCamera_logevent_bonn_shutter_Device_Limits\", org.galvirio.sal.atcamera.event.Bonn_shutter_Device_LimitsConfigurationEvent.class);\n"
            + "classMap.put(\"ATCamera_logevent_bonn_shutter_General\", org.galvirio.sal.atcamera.event.Bonn_shutter_GeneralConfigurationEvent.class);\n"
            + "classMap.put(\"ATCamera_logevent_bonn_shutter_PeriodicTasks_General\", org.galvirio.sal.atcamera.event.Bonn_shutter_PeriodicTasks_GeneralConfigurationEvent.class);\n"
            + "classMap.put(\"ATCamera_logevent_bonn_shutter_PeriodicTasks_timers\", org.galvirio.sal.atcamera.event.Bonn_shutter_PeriodicTasks_timersConfigurationEvent.class);\n";

    @Test
    public void mainTest() throws IOException, ClassNotFoundException, ParserConfigurationException, TransformerException {
        Camera camera = Camera.AUXTEL;
        // Stays null if no bonn-shutter settings-applied configuration is found, and then the
        // final assertion fails.
        String generated = null;
        // Every SAL type gets its own configuration instance, and all of them are built, even
        // though only one type's output is compared.
        for (XMLMaker2.SALType salType : XMLMaker2.SALType.values()) {

            MakeXMLConfiguration makeXMLConfiguration = MakeXMLConfiguration.getInstance(camera, salType);
            List<MakeXMLConfiguration.DictionaryConfiguration> configs = makeXMLConfiguration.getOrderedListOfDictionaryConfigurations();

            for (MakeXMLConfiguration.DictionaryConfiguration config : configs) {
                String obsSubsystem = config.getAgentName();
                SALClassDescriptionMaker infoMaker = new SALClassDescriptionMaker(config, makeXMLConfiguration.getMapping());
                Map<String, Class> map = infoMaker.getSALClasses();
                // Only this agent and type pair is captured; if it matched more than once, the
                // last match would overwrite the earlier text.
                if (obsSubsystem.equals("bonn-shutter") && salType == XMLMaker2.SALType.SETTINGS_APPLIED) {
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, Class> entry : map.entrySet()) {
                        // For example, key ATCamera_logevent_bonn_shutter_General with class
                        // Bonn_shutter_GeneralConfigurationEvent produces the fourth line of
                        // result.
                        sb.append("classMap.put(\"").append(entry.getKey()).append("\", ").append(entry.getValue().getName()).append(".class);\n");
                    }
                    generated = sb.toString();
                }
            }
        }
        // TestNG's assertEquals takes the actual value first and the expected value second.
        Assert.assertEquals(generated, result);
    }

}

/*
 * Builds SAL XML documents from agent dictionaries with XMLMaker2 and checks both structure and
 * exact output. Each test picks a camera and SAL type, takes one agent's DictionaryConfiguration,
 * and builds a Document with the default Mapping at either level 0 or the configured level. It
 * then counts the top-level SAL elements and checks that the first child of the first one holds
 * the CSC name. Finally it compares a CRC32 of the serialized bytes with a fixed value, so any
 * change to content, order or formatting fails the test.
 */
package org.galvirio.ccs.camera.sal.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.junit.Assert;
import org.junit.Test;
import org.galvirio.ccs.camera.Camera;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLMaker2Test
 {
    @Test
    public void makeXMLFromMainCameraRebPowerLevel0() throws IOException, ClassNotFoundException,
       ParserConfigurationException,
       TransformerException
   {
        XMLMaker2 maker = new XMLMaker2(false);
        MakeXMLConfiguration xmlMaker = MakeXMLConfiguration.getInstance(Camera.MAIN_CAMERA,
            XMLMaker2.SALType.TELEMETRY);
        MakeXMLConfiguration.DictionaryConfiguration dictConfig = xmlMaker.getDictionaryConfigurationForAgent("rebpower");
        // Level 0 is passed explicitly, overriding the level held in dictConfig, and gives one
        // SALTelemetry element here.
        Document dom = makeXMLFromStatusDataProviderDictionary(maker, dictConfig, 0);
        NodeList telemetryElements = dom.getElementsByTagName("SALTelemetry");
        Assert.assertEquals(1, telemetryElements.getLength());
        // The first child node must be the subsystem element, so a whitespace text node or other
        // element written before it would break this check.
        Node subsystemElement = telemetryElements.item(0).getFirstChild();
        Assert.assertNotNull(subsystemElement);
        Assert.assertEquals(dictConfig.getCSCName(), subsystemElement.getTextContent());
        checkXML(1954009822l, maker, dom);
     }

    @Test
    public void makeXMLFromMainCameraRebPowerLevel1() throws IOException, ClassNotFoundException,
        ParserConfigurationException,
        TransformerException
    {
        XMLMaker2 maker = new XMLMaker2(false);
        MakeXMLConfiguration xmlMaker = MakeXMLConfiguration.getInstance(Camera.MAIN_CAMERA,
            XMLMaker2.SALType.TELEMETRY);
        MakeXMLConfiguration.DictionaryConfiguration dictConfig = xmlMaker.getDictionaryConfigurationForAgent("rebpower");
        // The level comes from dictConfig; for rebpower this produces three SALTelemetry elements,
        // against one at level 0.
        Document dom = makeXMLFromStatusDataProviderDictionary(maker, dictConfig);
        NodeList telemetryElements = dom.getElementsByTagName("SALTelemetry");
        Assert.assertEquals(3, telemetryElements.getLength());
        Node subsystemElement = telemetryElements.item(0).getFirstChild();
        Assert.assertNotNull(subsystemElement);
        Assert.assertEquals(dictConfig.getCSCName(), subsystemElement.getTextContent());
        checkXML(4055146216l, maker, dom);
    }

    @Test
    public void makeXMLFromComcamDaqMonitorLevel0() throws IOException, ClassNotFoundException,
        ParserConfigurationException,
        TransformerException
    {
        XMLMaker2 maker = new XMLMaker2(false);
        MakeXMLConfiguration xmlMaker = MakeXMLConfiguration.getInstance(Camera.COMCAM,
            XMLMaker2.SALType.TELEMETRY);
        MakeXMLConfiguration.DictionaryConfiguration dictConfig = xmlMaker.getDictionaryConfigurationForAgent("comcam-daq-monitor");
        Document dom = makeXMLFromStatusDataProviderDictionary(maker, dictConfig);
        NodeList telemetryElements = dom.getElementsByTagName("SALTelemetry");
        Assert.assertEquals(3, telemetryElements.getLength());
        Node subsystemElement = telemetryElements.item(0).getFirstChild();
        Assert.assertNotNull(subsystemElement);
        // For COMCAM the subsystem text is the fixed string "CCCamera".
        Assert.assertEquals("CCCamera", subsystemElement.getTextContent());
        checkXML(3465668806l, maker, dom);
    }

    @Test
    public void makeXMLFromComcamDaqMonitorSettingsAppliedLevel0() throws IOException, ClassNotFoundException,
        ParserConfigurationException,
        TransformerException
    {
        XMLMaker2 maker = new XMLMaker2(false);
        // With SETTINGS_APPLIED the document holds SALEvent elements rather than SALTelemetry, six
        // of them at level 0.
        MakeXMLConfiguration xmlMaker = MakeXMLConfiguration.getInstance(Camera.COMCAM,
            XMLMaker2.SALType.SETTINGS_APPLIED);
        MakeXMLConfiguration.DictionaryConfiguration dictConfig = xmlMaker.getDictionaryConfigurationForAgent("comcam-daq-monitor");
        Document dom = makeXMLFromStatusDataProviderDictionary(maker, dictConfig, 0);
        NodeList telemetryElements = dom.getElementsByTagName("SALEvent");
        Assert.assertEquals(6, telemetryElements.getLength());
        Node subsystemElement = telemetryElements.item(0).getFirstChild();
        Assert.assertNotNull(subsystemElement);
        Assert.assertEquals("CCCamera", subsystemElement.getTextContent());
        checkXML(1319779459l, maker, dom);
    }

    /**
     * Serializes dom through maker.writeXML and compares the CRC32 of the written bytes with
     * result; the bytes themselves are thrown away.
     */
    private void checkXML(long result, XMLMaker2 maker, Document dom) throws TransformerException
    {
        Checksum checkSum = new CRC32();
        // CheckedOutputStream updates checkSum with every byte before passing it on to the
        // discarding stream.
        StreamResult output = new StreamResult(new CheckedOutputStream(new NullOutputStream(), checkSum));
        maker.writeXML(output, dom);
        Assert.assertEquals(result, checkSum.getValue());
    }

    private Document makeXMLFromStatusDataProviderDictionary(XMLMaker2 maker,
        MakeXMLConfiguration.DictionaryConfiguration dictConfig) throws IOException, ClassNotFoundException,
        ParserConfigurationException, TransformerException
    {
        // Uses the level stored in the dictionary configuration.
        return makeXMLFromStatusDataProviderDictionary(maker, dictConfig, dictConfig.getLevel());
    }

    private Document makeXMLFromStatusDataProviderDictionary(XMLMaker2 maker,
        MakeXMLConfiguration.DictionaryConfiguration dictConfig, int level) throws IOException, ClassNotFoundException,
        ParserConfigurationException, TransformerException
    {
        // A new default Mapping is built for each document.
        Mapping mapping = Mapping.defaultMapping();
        return maker.makeXMLFromDictionary(dictConfig, mapping, level);
    }

    /**
     * Output stream that drops every byte, used only so the checksum can be computed.
     */
    static class NullOutputStream extends OutputStream
    {
        @Override
        public void write(int b) throws IOException
        {
            // discard everything
        }        
    }
}

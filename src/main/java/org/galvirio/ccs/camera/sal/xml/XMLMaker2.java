package org.galvirio.ccs.camera.sal.xml;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.galvirio.ccs.camera.sal.classes.SALClassDescription;
import org.galvirio.ccs.camera.sal.classes.SALClassDescriptionMaker;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Makes the SAL XML definition of an agent's topics from its data dictionary: a
 * {@code SALTelemetrySet} of {@code SALTelemetry} topics for published data, a
 * {@code SALEventSet} of {@code SALEvent} topics ({@code <csc>_logevent_<agent>_<category>Configuration},
 * with a {@code version} item) for settings. A topic holds, in order, its CSC
 * ({@code Subsystem}), its name ({@code EFDB_Topic}), the CRC32 of its items' names, types and
 * counts ({@code Checksum}) and its items; a pattern-matched variable is an array of one value
 * per location (a string joining them, for settings), its locations named by the topic's
 * location item.
 */
public class XMLMaker2 {

    private static final Logger LOG = Logger.getLogger(XMLMaker2.class.getName());

    /** What the topics carry. */
    public enum SALType {
        TELEMETRY, SETTINGS_APPLIED
    }

    private final boolean verbose;

    /** @param verbose whether to log each topic made */
    public XMLMaker2(boolean verbose) {
        this.verbose = verbose;
    }

    public Document makeXMLFromDictionary(MakeXMLConfiguration.DictionaryConfiguration config, Mapping mapping, int level)
            throws ParserConfigurationException {
        boolean settings = config.getSALType() == SALType.SETTINGS_APPLIED;
        Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = dom.createElement(settings ? "SALEventSet" : "SALTelemetrySet");
        dom.appendChild(root);
        for (SALClassDescription d : new SALClassDescriptionMaker(config, mapping, level).getSALClassDescriptions().values()) {
            Element topic = add(root, settings ? "SALEvent" : "SALTelemetry", null);
            add(topic, "Subsystem", config.getCSCName());
            add(topic, "EFDB_Topic", d.getName() + (settings ? "Configuration" : ""));
            Element checksum = add(topic, "Checksum", null);
            CRC32 crc = new CRC32();
            if (settings) {
                item(topic, crc, "version", "string", null, 1, "The version of the category's settings");
            }
            for (SALClassDescription.SALVariable v : d.getVariables()) {
                if (v instanceof SALClassDescription.LocationVariable) {
                    item(topic, crc, v.getVariableName(), "string", null, 1, "Locations: "
                            + String.join(":", ((SALClassDescription.LocationVariable) v).getAvailableLocationValues()));
                } else if (v instanceof SALClassDescription.PatternMatchedSALVariable) {
                    SALClassDescription.PatternMatchedSALVariable p = (SALClassDescription.PatternMatchedSALVariable) v;
                    item(topic, crc, v.getVariableName(), v.getType(), v.getUnits(), settings ? 1 : p.getLocationVariable().getAvailableLocationValues().size(),
                            "At each " + p.getLocationVariable().getVariableName());
                } else {
                    item(topic, crc, v.getVariableName(), v.getType(), v.getUnits(), 1,
                            ((SALClassDescription.SimpleSALVariable) v).getBusVariable().getPathAndNameOnBuses());
                }
            }
            checksum.setTextContent(String.valueOf(crc.getValue()));
            if (verbose) {
                LOG.info("Made topic " + d.getName() + " of " + d.getVariables().size() + " variables");
            }
        }
        return dom;
    }

    private static void item(Element topic, CRC32 crc, String name, String type, String units, int count, String description) {
        Element item = add(topic, "item", null);
        add(item, "EFDB_Name", name);
        add(item, "Description", description);
        add(item, "IDL_Type", type);
        add(item, "Units", units == null ? "unitless" : units);
        add(item, "Count", String.valueOf(count));
        crc.update((name + " " + type + " " + count + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static Element add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElement(name);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }

    /** Writes the document, indented. */
    public void writeXML(StreamResult result, Document dom) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        t.transform(new DOMSource(dom), result);
    }
}

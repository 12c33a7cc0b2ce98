package org.galvirio.ccs.camera.sal.xml.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Reads the checksum of each topic of a SAL XML definition. */
public class ChecksumExtractorUtils {

    /** The checksum of each topic that has one, by topic name ({@code EFDB_Topic}), in order. */
    public Map<String, Long> extractChecksumsFromSALXMLInputStream(InputStream in) throws IOException {
        Map<String, Long> checksums = new LinkedHashMap<>();
        try {
            NodeList topics = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("EFDB_Topic");
            for (int i = 0; i < topics.getLength(); i++) {
                NodeList checksum = ((Element) topics.item(i).getParentNode()).getElementsByTagName("Checksum");
                if (checksum.getLength() > 0) {
                    checksums.put(topics.item(i).getTextContent().trim(), Long.valueOf(checksum.item(0).getTextContent().trim()));
                }
            }
        } catch (ParserConfigurationException | SAXException x) {
            throw new IOException("Cannot read the SAL XML", x);
        }
        return checksums;
    }
}

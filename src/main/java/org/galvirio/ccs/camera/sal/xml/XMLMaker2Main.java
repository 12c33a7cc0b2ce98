/*
 * Prints one agent's SAL telemetry definition to standard output, for a camera and agent named on
 * the command line; it takes the agent's settings from the camera's configuration, builds the
 * document with XMLMaker2 and writes it indented.
 */
package org.galvirio.ccs.camera.sal.xml;

import javax.xml.transform.stream.StreamResult;

import org.galvirio.ccs.camera.Camera;

/** Prints the SAL XML of an agent's telemetry: {@code XMLMaker2Main <camera> <agent> [level]}. */
public class XMLMaker2Main {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: XMLMaker2Main <camera> <agent> [level]   (camera: MAIN_CAMERA, COMCAM or AUXTEL)");
            System.exit(1);
        }
        // The camera name must match a Camera constant exactly, else valueOf throws
        // IllegalArgumentException.
        MakeXMLConfiguration configuration = MakeXMLConfiguration.getInstance(Camera.valueOf(args[0]), XMLMaker2.SALType.TELEMETRY);
        MakeXMLConfiguration.DictionaryConfiguration config = configuration.getDictionaryConfigurationForAgent(args[1]);
        // A third argument overrides the agent's configured level; one that is not an integer
        // throws NumberFormatException.
        int level = args.length > 2 ? Integer.parseInt(args[2]) : config.getLevel();
        XMLMaker2 maker = new XMLMaker2(false);
        maker.writeXML(new StreamResult(System.out), maker.makeXMLFromDictionary(config, configuration.getMapping(), level));
        System.out.println();
    }
}

// Stand-in for the Archon CCD controller agent (no controller here): an exposure waits its time,
// then writes a synthetic ITL image as the subsystem writes a readout.
package org.galvirio.ccs.subsystem.archon;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.archon.RawImageData;
import org.galvirio.ccs.utilities.ccd.CCDGeometry;
import org.galvirio.ccs.utilities.ccd.CCDType;

/**
 * The Archon controller agent: {@code expose <ms> <file>} exposes for that time, then reads out
 * a rippled ITL frame and writes it with {@link ImageHandler}, and answers with the file and its
 * flux ({@link FitsUtilities#getFluxStats}).
 */
public class SimArchon extends Subsystem {

    public SimArchon(String name) {
        super(name);
    }

    @Command(type = Command.CommandType.ACTION, description = "Exposes for ms milliseconds and writes the image to the file", timeout = 60000)
    public String expose(int ms, String file) throws Exception {
        Date start = new Date();
        Thread.sleep(ms);
        CCDGeometry geometry = CCDType.ITL.getGeometry();
        RawImageConverter converter = new RawImageConverter(RawImageData.createRippledImage(geometry), geometry);
        Map<String, Object> extra = new HashMap<>();
        extra.put("ExposureTime", ms / 1000.0);
        extra.put("ObservationDate", start);
        extra.put("FileCreationDate", new Date());
        File out = new File(file).getAbsoluteFile();
        new ImageHandler().writeImage(out, converter, Map.of("extra", extra));
        return out + " mean flux " + new FitsUtilities().getFluxStats(out) + " ADU/s";
    }
}

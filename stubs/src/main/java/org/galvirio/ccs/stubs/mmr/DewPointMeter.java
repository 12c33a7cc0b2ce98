// Stand-in for the MMR dew-point meter at the far end of a serial line: no meter is attached here.
// While its line is open and it is powered (the property org.galvirio.ccs.mmr.powered, true when
// unset) it sends a record every second, "A=<a>,T0=<t0>C,T1=<t1>C,P0=<p0>mb,P1=<p1>mb,D0=<d0>,
// D1=<d1>,I=<i>ppm" ended by CR LF, each field the property org.galvirio.ccs.mmr.<field> (0 when
// unset). It takes no commands.
package org.galvirio.ccs.stubs.mmr;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import org.galvirio.ccs.stubs.serial.SerialLine;

public class DewPointMeter implements SerialLine.Device {

    private static final String[] FIELDS = {"A", "T0", "T1", "P0", "P1", "D0", "D1", "I"};
    private static final String[] UNITS = {"", "C", "C", "mb", "mb", "", "", "ppm"};

    private Timer timer;

    @Override
    public synchronized void opened(SerialLine line) {
        closed(line);
        timer = new Timer("mmr-stand-in", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (line.isOpen() && Boolean.parseBoolean(System.getProperty("org.galvirio.ccs.mmr.powered", "true"))) {
                    StringBuilder record = new StringBuilder();
                    for (int j = 0; j < FIELDS.length; j++) {
                        record.append(j == 0 ? "" : ",").append(FIELDS[j]).append('=')
                              .append(System.getProperty("org.galvirio.ccs.mmr." + FIELDS[j], "0").trim()).append(UNITS[j]);
                    }
                    byte[] bytes = record.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
                    line.answer(bytes, 0, bytes.length);
                }
            }
        }, 0, 1000);
    }

    @Override
    public synchronized void closed(SerialLine line) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void received(SerialLine line, byte[] data) {
    }
}

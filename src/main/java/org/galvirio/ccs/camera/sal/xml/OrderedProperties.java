/*
 * Writes and reads a plain key=value text format for Long values. store prints an optional '# '
 * header line, then one line per entry in the order the given map iterates. load reads such text
 * back into a caller-supplied map, skipping comment and blank lines.
 */
package org.galvirio.ccs.camera.sal.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Map;

// Minimal properties-style reader/writer for Long values that keeps
// the iteration order of the given map.
public class OrderedProperties {

    // Callers must flush and close out.
    static void store(Map<String, Long> computed, PrintStream out, String message) {

        if (message != null && message.trim().length() > 0) {
            out.println("# " + message);
        }
        for (Map.Entry<String, Long> entry : computed.entrySet()) {
            out.println(entry.getKey() + "=" + entry.getValue());
        }
    }

    static void load(Map<String, Long> read, InputStream in) throws IOException {
        // Closing the reader also closes the caller's stream, and bytes are decoded with the
        // platform default charset.
        try (var reader = new BufferedReader(new InputStreamReader(in))) 
        {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;  // EOF
                }
                if (line.startsWith("#")) {
                    continue;  // comment
                }
                if (line.trim().length() == 0) {
                    continue; // blank line
                }
                String[] split = line.split("=");
                // A repeated key overwrites the earlier value, and text that is not a number makes
                // Long.valueOf throw NumberFormatException.
                read.put(split[0], Long.valueOf(split[1]));
            }
        }        
    }
    
}

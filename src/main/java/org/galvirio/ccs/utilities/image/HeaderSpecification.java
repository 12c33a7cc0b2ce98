package org.galvirio.ccs.utilities.image;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The keywords of one kind of FITS header, a line each: {@code KEYWORD type metaName comment},
 * the keyword taking the value of the metadata named {@code metaName}; {@code #} starts a comment
 * line.
 */
public class HeaderSpecification {

    private final List<HeaderLine> headers;

    HeaderSpecification(List<HeaderLine> headers) {
        this.headers = Collections.unmodifiableList(headers);
    }

    /** Reads a specification; a line with no meta name is refused, with its number. */
    static HeaderSpecification read(String name, InputStream in) throws IOException {
        List<HeaderLine> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        int number = 0;
        for (String line; (line = reader.readLine()) != null;) {
            number++;
            String[] fields = line.trim().split("\\s+", 4);
            if (fields[0].isEmpty() || fields[0].startsWith("#")) {
                continue;
            }
            if (fields.length < 3) {
                throw new IOException("Header specification " + name + ", line " + number + ": no meta name in \"" + line + "\"");
            }
            lines.add(new HeaderLine(fields[0], fields[2], fields.length > 3 ? fields[3] : ""));
        }
        return new HeaderSpecification(lines);
    }

    public List<HeaderLine> getHeaders() {
        return headers;
    }

    /** One keyword of a header. */
    public static class HeaderLine {

        private final String keyword, metaName, comment;

        HeaderLine(String keyword, String metaName, String comment) {
            this.keyword = keyword;
            this.metaName = metaName;
            this.comment = comment;
        }

        public String getKeyword() {
            return keyword;
        }

        public String getMetaName() {
            return metaName;
        }

        public String getComment() {
            return comment;
        }
    }
}

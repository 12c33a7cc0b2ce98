/*
 * Converts a shutter motion JSON payload into a FITS binary table HDU, and appends such HDUs to
 * the end of an existing FITS file. createHDU parses the JSON, searches the whole document for a
 * version string and passes motionProfile and its fitResults to buildCombinedTableHDU. That method
 * builds one row per encoder sample followed by one row per hall transition, then adds scalar
 * profile fields and flattened fitResults entries as HIERARCH SHUTTER header cards. A version of
 * exactly "1.0" changes the JSON paths used to read times, both in the rows and in the header.
 */
package org.galvirio.ccs.subsystem.imagehandling;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCardException;
import nom.tam.util.BufferedFile;

/**
 *
 * Creates a BINARY table from a shutter motion JSON payload. - Table HDU:
 * EXTNAME="OPEN" or "CLOSE" - Header: selected motionProfile scalars and
 * flattened fitResults - Row(s): for each entry in encodeSamples then
 * hallTransitions {TYPE,TIME_TAI,TIME_MJD,POSITION,SENSORID,ISON}
 *
 * The OPEN and CLOSE HDUs can be appended to the end of an existing FITS file.
 */
public class ShutterMotionProfileHandler {

    /**
     * Shared mapper, used both for parsing and for creating the empty fallback object in safeNode.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Maps each header keyword suffix to a dot path inside motionProfile, and its insertion order
     * sets the order of the cards.
     */
    private static final LinkedHashMap<String, String> HEADER_FIELD_MAP = new LinkedHashMap<>();

    static {
        HEADER_FIELD_MAP.put("STARTTIME TAI ISOT", "startTime.tai.isot");
        HEADER_FIELD_MAP.put("STARTTIME TAI MJD", "startTime.tai.mjd");
        HEADER_FIELD_MAP.put("STARTPOSITION", "startPosition");
        HEADER_FIELD_MAP.put("TARGETPOSITION", "targetPosition");
        HEADER_FIELD_MAP.put("ENDPOSITION", "endPosition");
        HEADER_FIELD_MAP.put("TARGETDURATION", "targetDuration");
        HEADER_FIELD_MAP.put("ACTIONDURATION", "actionDuration");
        HEADER_FIELD_MAP.put("SIDE", "side");
    }
    /**
     * addHierarch later turns the spaces into dots, so the suffix STARTPOSITION becomes the
     * keyword HIERARCH.SHUTTER.STARTPOSITION.
     */
    private static final String HIERARCH_PREFIX = "HIERARCH SHUTTER ";

    /**
     * Build a BINARY table HDU from JSON. The extension is named OPEN or CLOSE
     * according to motionProfile.isOpen (OPEN if absent).
     */
    static BinaryTableHDU createHDU(String json) throws JsonProcessingException, FitsException {
        JsonNode doc = MAPPER.readTree(json);
        // Null when the document has no version key, which selects the default tai.isot and
        // tai.mjd paths.
        String version = findVersion(doc);
        // An absent motionProfile becomes an empty object, which gives a table with zero rows and
        // empty-string profile cards rather than an error.
        JsonNode profile = safeNode(doc, "motionProfile");
        // For an absent isOpen, path returns a missing node whose asBoolean(true) is true, so the
        // extension defaults to OPEN.
        boolean open = profile.path("isOpen").asBoolean(true);
        JsonNode fitResults = safeNode(profile, "fitResults");
        return buildCombinedTableHDU(profile, fitResults, open ? "OPEN" : "CLOSE", version);
    }

    static void appendHDUsToFitsFile(File file, BinaryTableHDU openHDU, BinaryTableHDU closeHDU) throws IOException, FitsException {
        // Opened read-write so the existing content is kept; try-with-resources closes the file
        // even if a write fails.
        try (BufferedFile bf2 = new BufferedFile(file, "rw")) {
            // Go to EOF and append each object’s header+data
            bf2.seek(bf2.length());
            // The two HDUs are written back to back at the end of the file, openHDU first and then
            // closeHDU.
            openHDU.write(bf2);
            closeHDU.write(bf2);
        }
    }

    private static BinaryTableHDU buildCombinedTableHDU(
            JsonNode profile,
            JsonNode fitResults,
            String extname, String version) throws FitsException {

        // ---- Build rows ----
        List<Row> rows = new ArrayList<>();
        // Encoder rows come before hall rows, and a field that is absent or not an array adds no
        // rows.
        for (JsonNode s : safeArray(profile, "encodeSamples")) {
            rows.add(Row.fromEncode(s, version));
        }
        for (JsonNode h : safeArray(profile, "hallTransitions")) {
            rows.add(Row.fromHall(h, version));
        }
        int n = rows.size();

        // ---- Column arrays ----
        String[] TYPE = new String[n];  // "ENCODE" or "HALL"
        String[] TIME_TAI = new String[n];  // ISO-8601 (store as ISOT string)
        double[] TIME_MJD = new double[n];  // MJD
        double[] POSITION = new double[n];  // position
        String[] SENSORID = new String[n];  // sensor id as string (or empty)
        boolean[] ISON = new boolean[n];  // hall state

        // TYPE starts at width 4, which fits HALL, and grows to 6 when there is any ENCODE row;
        // the string columns never go below width 1, even when every value is empty.
        int maxType = 4, maxTai = 1, maxSid = 1; // minimums
        for (int i = 0; i < n; i++) {
            Row r = rows.get(i);
            TYPE[i] = r.TYPE;
            TIME_TAI[i] = r.TIME_TAI;
            TIME_MJD[i] = r.TIME_MJD;
            POSITION[i] = r.POSITION;
            // A sensor id of -1 means none was given and is stored as an empty string.
            SENSORID[i] = (r.SENSORID == -1) ? "" : String.valueOf(r.SENSORID);
            ISON[i] = r.ISON;

            maxType = Math.max(maxType, TYPE[i] == null ? 0 : TYPE[i].length());
            maxTai = Math.max(maxTai, TIME_TAI[i] == null ? 0 : TIME_TAI[i].length());
            maxSid = Math.max(maxSid, SENSORID[i] == null ? 0 : SENSORID[i].length());
        }

        // The column order here is TTYPE order 1 to 6, and setColumnMeta and setTFORM use the same
        // indices.
        Object[] dataCols = new Object[]{
            TYPE,
            TIME_TAI,
            TIME_MJD,
            POSITION,
            SENSORID,
            ISON
        };

        // ---- TFORMs / NAXIS1 ----
        int naxis1 = 1 * maxType
                + 1 * maxTai
                + 8 // MJD (1D)
                + 8 // POSITION (1D)
                + 1 * maxSid
                + 1; // ISON (1L)

        // ---- Create BinaryTable data + HDU ----
        BinaryTable bt = new BinaryTable(dataCols);
        BinaryTableHDU hdu = new BinaryTableHDU(new nom.tam.fits.Header(),bt);
        nom.tam.fits.Header header = hdu.getHeader();
        header.addValue("XTENSION", "BINTABLE", "binary table extension");
        header.addValue("BITPIX", (long) 8, "array data type");
        header.addValue("NAXIS", (long) 2, "number of array dimensions");
        // Example: with an ENCODE row, a 23-character TAI string and one-digit sensor ids, NAXIS1
        // = 6 + 23 + 8 + 8 + 1 + 1 = 47 bytes; with no rows it is 4 + 1 + 8 + 8 + 1 + 1 = 23.
        header.addValue("NAXIS1", naxis1, "number of array dimensions");
        // The row count, equal to the number of encode samples plus the number of hall
        // transitions.
        header.addValue("NAXIS2", n, "number of array dimensions");
        header.addValue("PCOUNT", (long) 0, "number of group parameters");
        header.addValue("GCOUNT", (long) 1, "number of groups");
        header.addValue("TFIELDS", (long) 6, "number of table fields");

        // ---- Column names (TTYPEn) and optional units (TUNITn) ----
        setColumnMeta(hdu, 1, "TYPE", null, "Row type: 'ENCODE' (encoder sample) or 'HALL' (hall transition)");
        // The unit chooses the TUNIT comment through unitCommentFor; the TYPE, SENSORID and ISON
        // columns pass null, so they get no TUNIT card.
        setColumnMeta(hdu, 2, "TIME_TAI", "ISOT", "ISO-8601 time (TAI) as provided in JSON");
        setColumnMeta(hdu, 3, "TIME_MJD", "d", "Modified Julian Date (TAI) as provided in JSON");
        setColumnMeta(hdu, 4, "POSITION", "mm", "Shutter position");
        setColumnMeta(hdu, 5, "SENSORID", null, "Hall sensor identifier (empty for ENCODE rows)");
        setColumnMeta(hdu, 6, "ISON", null, "Hall state: True if sensor ON; False otherwise");

        // ---- TFORMs (must match descriptor types) ----
        // CHAR (A): strings use the longest value as a fixed width; L is a 1-byte logical.
        
        setTFORM(header, 1, Math.max(maxType, 1) + "A");   // TYPE: fixed-width string
        // Every value shares the width of the longest TAI string, so a longest value of 23
        // characters gives 23A.
        setTFORM(header, 2, Math.max(maxTai, 1) + "A");   // TIME_TAI: fixed-width string
        setTFORM(header, 3, "D");     // TIME_MJD: 1D
        setTFORM(header, 4, "D");     // POSITION: 1D
        // Sensor ids up to 9 give 1A, and ids from 10 to 99 give 2A.
        setTFORM(header, 5, Math.max(maxSid, 1) + "A");   // SENSORID: fixed-width string
        setTFORM(header, 6, "L");     // ISON: logical

        header.addValue("EXTNAME", extname, "extension name");

        // ---- Add scalar motionProfile fields as header keywords (extend with strings/numeric/boolean) ----
        Map<String, String> headerFieldMap = HEADER_FIELD_MAP;
        // Version 1.0 payloads hold the start time as startTime.tai and startTime.mjd; the map is
        // copied so that the shared static map stays unchanged.
        if ("1.0".equals(version)) {
            headerFieldMap = new LinkedHashMap<>(headerFieldMap);
            headerFieldMap.put("STARTTIME TAI ISOT", "startTime.tai");
            headerFieldMap.put("STARTTIME TAI MJD", "startTime.mjd");
        }
        // Profile cards are added before the fitResults cards, in the order of the map.
        addMotionProfileHeaders(header, profile, headerFieldMap);

        // ---- Add fitResults as flattened header keywords (if present) ----
        addFitResultsHeaders(header, fitResults);
        return hdu;
    }

    // ---------- Helpers ----------
    private static void setTFORM(nom.tam.fits.Header hdr, int colIndex1Based, String tform) throws HeaderCardException {
        String key = "TFORM" + colIndex1Based;
        // An existing TFORMn card has its value replaced in place, and otherwise a card is added,
        // so each column ends up with one TFORM card.
        if(hdr.findCard(key)!=null){
            hdr.findCard(key).setValue(tform);
        }else{
        hdr.addValue(key, tform, "column data format");
        }
    }

    /**
     * Writes one card for every map entry, so the set of profile cards is fixed by the map; a
     * missing or JSON-null value is written as an empty string rather than skipped.
     */
    private static void addMotionProfileHeaders(nom.tam.fits.Header hdr, JsonNode profile, Map<String, String> headerFieldMap) throws HeaderCardException {
        for (Map.Entry<String, String> e : headerFieldMap.entrySet()) {
            String suffix = e.getKey();
            String jsonPath = e.getValue();
            JsonNode vNode = getByPath(profile, jsonPath);

            String key = HIERARCH_PREFIX + suffix;
            if (vNode == null || vNode.isMissingNode() || vNode.isNull()) {
                addHierarch(hdr, key, "", null);
                continue;
            }
            // Whole numbers come back as Long, which addHierarch writes through its string branch,
            // so 42 becomes the text "42"; doubles and booleans keep their types.
            Object value = jsonNodeToScalar(vNode);
            addHierarch(hdr, key, value, null);
        }
    }

    /**
     * Writes one card for every leaf of fitResults: objects are walked into, arrays are stored
     * whole as JSON text and JSON nulls are dropped.
     */
    private static void addFitResultsHeaders(
            nom.tam.fits.Header hdr,
            JsonNode fitResults /*maybe null*/) throws HeaderCardException {
        if (fitResults == null || fitResults.isMissingNode() || fitResults.isNull()) {
            return;
        }
        List<FlatEntry> flat = new ArrayList<>();
        // Flattening starts from an empty prefix, so paths are relative to fitResults; for example
        // {"columns":{"Position":1.5}} gives columns.Position.
        flatten("", fitResults, flat);

        int fallbackIdx = 0;
        for (FlatEntry fe : flat) {
            // Convert "fitResults.columns.Position" → "COLUMNS.POSITION"
            String path = fe.path.startsWith("fitResults.") ? fe.path.substring("fitResults.".length()) : fe.path;
            // Each run of non-alphanumeric characters becomes one space and letters are
            // uppercased, so parameters.fit_amp gives PARAMETERS FIT AMP.
            String suffix = suffixFromPath(path);                      // e.g., COLUMNS POSITION
            String key = HIERARCH_PREFIX + suffix;                     // HIERARCH …

            try {
                addHierarch(hdr, key, fe.value, null);
            } catch (HeaderCardException ex) {
                // Fallback: keep the value even if key is too long/illegal
                fallbackIdx++;
                String kVal = HIERARCH_PREFIX + "FITRES" + fallbackIdx;
                String kName = HIERARCH_PREFIX + "FITRES" + fallbackIdx + " NAME";
                addHierarch(hdr, kVal, fe.value, null);
                // Also store the original path as another HIERARCH card for traceability
                addHierarch(hdr, kName, fe.path, null);
            }
        }
    }

    /**
     * Every space in the keyword, including those in the prefix, becomes a dot before the card is
     * added; numbers other than Double are written as text, and every call in this class passes a
     * null comment.
     */
    private static void addHierarch(nom.tam.fits.Header hdr, String keyword, Object value, String comment) throws HeaderCardException {
        keyword=keyword.replaceAll(" ", ".");
        if (value == null) {
            value = "";
        }
        if (value instanceof Double) {
            hdr.addValue(keyword, ((Double) value).doubleValue(), comment);
        } else if (value instanceof Boolean) {
            hdr.addValue(keyword, ((Boolean) value).booleanValue(), comment);
        } else {
            hdr.addValue(keyword, String.valueOf(value), comment);
        }

    }

    /**
     * Example: "columns.Position" gives "COLUMNS POSITION"; a path with no letters or digits gives
     * an empty suffix, leaving only the prefix as the key.
     */
    private static String suffixFromPath(String path) {
        // path like "columns.Position", "parameters.Amplitude", etc.
        String[] parts = path.split("[^A-Za-z0-9]+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(p.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Sets TTYPEn and (optionally) TUNITn for column n (1-based).
     *
     * If unit is null/empty, TUNITn is not added.
     */
    private static void setColumnMeta(BinaryTableHDU hdu, int colIndex1Based, String name, String unit, String ttypeComment) throws HeaderCardException {
        nom.tam.fits.Header hdr = hdu.getHeader();
        String ttypeKey = "TTYPE" + colIndex1Based;
        // An existing TTYPEn card has both its value and its comment replaced, so repeated calls
        // leave one card per column.
        if(hdr.findCard(ttypeKey)!=null){
            hdr.findCard(ttypeKey).setValue(name);
            hdr.findCard(ttypeKey).setComment(ttypeComment);
        }else{
        hdr.addValue(ttypeKey,               name, ttypeComment);;
        }
        if (unit != null && !unit.isEmpty()) {
            String tunitKey = "TUNIT" + colIndex1Based;
           if(hdr.findCard(tunitKey)!=null){
            hdr.findCard(tunitKey).setValue(unit);
            hdr.findCard(tunitKey).setComment(unitCommentFor(unit, name));
           }else{
            hdr.addValue(tunitKey, unit, unitCommentFor(unit, name));
           }
        }
    }

    /**
     * Any unit other than ISOT, d and mm gets a null comment.
     */
    private static String unitCommentFor(String unit, String colName) {
        switch (unit) {
            case "ISOT":
                return "Time scale indicator for " + colName + " ('ISOT')";
            case "d":
                return "Days";
            case "mm":
                return "Millimetres";
            default:
                return null;
        }
    }

    /**
     * A field that is present is returned as it is, even when it is JSON null or not an object;
     * only an absent field or a null root falls back to a new empty object.
     */
    private static JsonNode safeNode(JsonNode root, String field) {
        return (root != null && root.has(field))
                ? root.get(field)
                : MAPPER.createObjectNode();
    }

    /**
     * An absent field, or one that is not an array, gives an empty immutable list; otherwise the
     * elements are copied into a new list.
     */
    private static List<JsonNode> safeArray(JsonNode root, String field) {
        if (root != null && root.has(field) && root.get(field).isArray()) {
            List<JsonNode> list = new ArrayList<>();
            root.get(field).forEach(list::add);
            return list;
        }
        return Collections.emptyList();
    }

    /**
     * Walks one field at a time; get returns null for an absent field or a non-object, which gives
     * null at the next step or as the result. For example "tai.isot" on {"tai":{"isot":"x"}} gives
     * the text node x.
     */
    private static JsonNode getByPath(JsonNode node, String dotPath) {
        if (node == null) {
            return null;
        }
        String[] parts = dotPath.split("\\.");
        JsonNode cur = node;
        for (String p : parts) {
            if (cur == null || cur.isMissingNode()) {
                return null;
            }
            cur = cur.get(p);
        }
        return cur;
    }

    /**
     * Text becomes a String, whole numbers a Long, float, double and BigDecimal values a Double,
     * booleans a Boolean and null an empty string; any other node becomes its JSON text.
     */
    private static Object jsonNodeToScalar(JsonNode n) {
        if (n == null || n.isNull()) {
            return "";
        }
        if (n.isTextual()) {
            return n.asText();
        }
        if (n.isInt() || n.isLong()) {
            return n.asLong();
        }
        if (n.isFloat() || n.isDouble() || n.isBigDecimal()) {
            return n.asDouble();
        }
        if (n.isBoolean()) {
            return n.asBoolean();
        }
        return n.toString(); // objects/arrays
    }

    private static String findObsid(JsonNode doc) {
        Set<String> keys = new HashSet<>(Arrays.asList(
                "obsid", "observationid", "obs_id", "obsidstr", "obsId"));
        Deque<JsonNode> stack = new ArrayDeque<>();
        stack.push(doc);
        while (!stack.isEmpty()) {
            JsonNode cur = stack.pop();
            if (cur.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> it = cur.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    if (keys.contains(e.getKey().toLowerCase(Locale.ROOT))) {
                        return e.getValue().asText();
                    }
                    JsonNode v = e.getValue();
                    if (v.isContainerNode()) {
                        stack.push(v);
                    }
                }
            } else if (cur.isArray()) {
                cur.forEach(stack::push);
            }
        }
        return null;
    }

    /**
     * Depth-first search with an explicit stack: the fields of an object are checked in order
     * before any nested container, and containers are visited last-pushed first. The first key
     * equal to "version", ignoring case, wins and is returned as text, so {"version":1.0} gives
     * "1.0" while the integer 1 gives "1"; no match gives null.
     */
    private static String findVersion(JsonNode doc) {
        Set<String> keys = new HashSet<>(Arrays.asList("version"));
        Deque<JsonNode> stack = new ArrayDeque<>();
        stack.push(doc);
        while (!stack.isEmpty()) {
            JsonNode cur = stack.pop();
            if (cur.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> it = cur.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    if (keys.contains(e.getKey().toLowerCase(Locale.ROOT))) {
                        return e.getValue().asText();
                    }
                    JsonNode v = e.getValue();
                    if (v.isContainerNode()) {
                        stack.push(v);
                    }
                }
            } else if (cur.isArray()) {
                cur.forEach(stack::push);
            }
        }
        return null;
    }

    /**
     * Holds a dot path relative to fitResults together with its converted value.
     */
    private static class FlatEntry {

        final String path;
        final Object value;

        FlatEntry(String path, Object value) {
            this.path = path;
            this.value = value;
        }
    }

    /**
     * Object keys extend the prefix with a dot; a scalar at the top level, where the prefix is
     * empty, gives an entry with an empty path.
     */
    private static void flatten(String prefix, JsonNode node, List<FlatEntry> out) {
        if (node == null || node.isNull()) {
            return;
        }
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> it = node.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                String path = prefix.isEmpty() ? e.getKey() : prefix + "." + e.getKey();
                flatten(path, e.getValue(), out);
            }
        } else if (node.isArray()) {
            out.add(new FlatEntry(prefix, node.toString()));
        } else {
            out.add(new FlatEntry(prefix, jsonNodeToScalar(node)));
        }
    }

    private static class Row {

        final String TYPE;
        final String TIME_TAI;
        final double TIME_MJD;
        final double POSITION;
        final int SENSORID; // -1 if not used
        final boolean ISON;

        /**
         * Null strings become empty and a null sensor id becomes -1, so the column arrays never
         * receive null.
         */
        Row(String type, String tai, double mjd, double position, Integer sensorId, boolean isOn) {
            this.TYPE = type == null ? "" : type;
            this.TIME_TAI = tai == null ? "" : tai;
            this.TIME_MJD = Double.isNaN(mjd) ? Double.NaN : mjd;
            this.POSITION = Double.isNaN(position) ? Double.NaN : position;
            this.SENSORID = sensorId == null ? -1 : sensorId;
            this.ISON = isOn;
        }

        /**
         * ENCODE rows get sensor id -1 and ISON false; a missing or non-numeric time or position
         * becomes NaN, and a TAI value that is not text becomes empty.
         */
        static Row fromEncode(JsonNode s, String version) {
            String taiPath = "tai.isot";
            String mjdPath = "tai.mjd";
            // Version 1.0 samples hold the time as time.tai and time.mjd instead of tai.isot and
            // tai.mjd.
            if ("1.0".equals(version)) {
                taiPath = "time.tai";
                mjdPath = "time.mjd";
            }
            String tai = optText(getByPath(s, taiPath), "");
            Double mjd = optDouble(getByPath(s, mjdPath));
            Double pos = optDouble(s.get("position"));
            return new Row("ENCODE", tai, mjd != null ? mjd : Double.NaN, pos != null ? pos : Double.NaN, -1, false);
        }

        /**
         * A missing isOn becomes false, and a missing sensorId becomes -1, which is written as an
         * empty SENSORID.
         */
        static Row fromHall(JsonNode h, String version) {
            String taiPath = "tai.isot";
            String mjdPath = "tai.mjd";
            if ("1.0".equals(version)) {
                taiPath = "time.tai";
                mjdPath = "time.mjd";
            }
            String tai = optText(getByPath(h, taiPath), "");
            Double mjd = optDouble(getByPath(h, mjdPath));
            Double pos = optDouble(h.get("position"));
            Integer sid = optInteger(h.get("sensorId")); // may be null
            boolean isOn = optBool(h.get("isOn"), false);
            return new Row("HALL", tai, mjd != null ? mjd : Double.NaN, pos != null ? pos : Double.NaN, sid, isOn);
        }

        private static String optText(JsonNode n, String def) {
            return (n != null && n.isTextual()) ? n.asText() : def;
        }

        private static Double optDouble(JsonNode n) {
            return (n != null && n.isNumber()) ? n.asDouble() : null;
        }

        private static Integer optInteger(JsonNode n) {
            // asInt truncates a fractional number, so 2.7 becomes 2.
            return (n != null && n.isNumber()) ? n.asInt() : null;
        }

        /**
         * Only a JSON boolean counts, so the text "true" gives the default.
         */
        private static boolean optBool(JsonNode n, boolean def) {
            return (n != null && n.isBoolean()) ? n.asBoolean() : def;
        }
    }

}

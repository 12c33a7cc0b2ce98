package org.galvirio.ccs.subsystem.alertdispatcher.config;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;
import org.galvirio.ccs.utilities.conv.TypeConversionException;
import org.galvirio.ccs.utilities.conv.TypeUtils;

/***
 * Characterization tests for TypeUtils' Map/List serializer/deserializer
 * (platform 2.1.37).
 *
 * <p>These are NOT about AlertDispatcher logic — they characterize what the
 * CCS {@link TypeUtils#stringify}/{@link InputConversionEngine} round-trip can
 * and cannot carry for regex or string {@code Map} values.</p>
 *
 * <p>The encoding, in brief: an {@code Iterable} is wrapped in {@code [ ]} and
 * split on {@code ,}; a {@code Map} entry is {@code key:value} split on the
 * <em>first</em> {@code :}. There is no escaping. Consequently:</p>
 * <ul>
 *   <li>{@code :} in a value round-trips intact (first-colon split).</li>
 *   <li>{@code [ ] |} in a value round-trip intact — the {@code [ ]} wrapping
 *       tracks bracket depth (nested regex classes like {@code [0|1|2]} are
 *       fine).</li>
 *   <li>{@code ,} in a value is BROKEN — it splits entries.</li>
 *   <li>Map <b>insertion order is not preserved</b> — keys come back sorted
 *       alphabetically, not as-authored.</li>
 * </ul>
 *
 * <p>Regex strings are unlikely to contain {@code ,}, but if that can't be
 * guaranteed, store them base64/URL-safe encoded. As structured lists,
 * {@link #listOfRuleEntryPreservesOrderAndRegex} shows ORDER + regex fully
 * preserved.</p>
 */
class ConfigSerializerCharacterizationTest {

    // Fields whose generic types typeOf() looks up: typeOf("aStringMap") returns Map<String,String>, etc.
    private final Map<String, String> aStringMap = new LinkedHashMap<>();
    /**
     * These fields are never read or written; they exist only so typeOf() can read their declared
     * generic types.
     */
    private final List<String> aStringList = new ArrayList<>();
    private final List<RuleEntry> aRuleList = new ArrayList<>();

    /**
     * A Class literal cannot carry type arguments, so the generic type is read from a declared
     * field. Renaming one of those fields makes the lookup throw NoSuchFieldException.
     */
    private static Type typeOf(String field) throws NoSuchFieldException {
        return ConfigSerializerCharacterizationTest.class.getDeclaredField(field).getGenericType();
    }

    /**
     * Serializes with stringify, then parses the text back into the requested generic type. Each
     * call uses a new InputConversionEngine.
     */
    private static Object roundTrip(Object obj, Type type) throws Exception {
        String serialized = TypeUtils.stringify(obj);
        return new InputConversionEngine().convertArgToType(serialized, type);
    }

    // ---- THE PROBLEM ---------------------------------------------------

    @Test
    @DisplayName("PROBLEM: a plain string value round-trips fine (baseline)")
    void plainStringValueRoundTripsFine() throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("thermal", "focal-plane");
        Map<String, String> back = (Map<String, String>) roundTrip(map, typeOf("aStringMap"));
        Assertions.assertEquals("focal-plane", back.get("thermal"));
    }

    @Test
    @DisplayName("OK: a regex with BALANCED [ ] and | round-trips intact (brackets are depth-tracked)")
    void regexWithBracketsRoundTripsIntact() throws Exception {
        // brackets pair up, so the [ ] wrapping is preserved end to end
        String regex = ".*/Reb[0|1|2]/Heater.*";
        Map<String, String> map = new LinkedHashMap<>();
        map.put("rule", regex);
        Map<String, String> back = (Map<String, String>) roundTrip(map, typeOf("aStringMap"));
        Assertions.assertEquals(regex, back.get("rule"),
            "balanced brackets survive; if this ever FAILS the serializer's bracket handling changed");
    }

    @Test
    @DisplayName("PROBLEM: a value containing a COMMA breaks the map (comma is the entry separator)")
    void regexWithCommaBreaksParsing() throws Exception {
        // the comma splits entries and shreds the Map
        String regexWithComma = ".*/Reb[0-2]/Temp.*,ignored";
        // The value holds a comma, which is the entry separator, so the single entry is split into
        // two fragments.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("rule", regexWithComma);
        TypeConversionException ex = Assertions.assertThrows(TypeConversionException.class,
            () -> roundTrip(map, typeOf("aStringMap")),
            "an unescaped comma in a value must break map parsing on 2.1.37");
        // The shredded fragment lacks a ':' separator, so deserialization rejects it
        Assertions.assertTrue(ex.getMessage().contains("Map") || ex.getMessage().contains("colon"), ex.getMessage());
    }

    @Test
    @DisplayName("OK: a value containing a COLON round-trips intact (key:value splits on the FIRST colon only)")
    void valueWithColonRoundTripsIntact() throws Exception {
        // the first colon after the key separates key from value; later colons stay in the value
        String valueWithColon = "see:docs";
        Map<String, String> map = new LinkedHashMap<>();
        map.put("rule", valueWithColon);
        Map<String, String> back = (Map<String, String>) roundTrip(map, typeOf("aStringMap"));
        Assertions.assertEquals(valueWithColon, back.get("rule"),
            "a colon inside a value survives (first-colon split); if this FAILS, split behavior changed");
    }

    @Test
    @DisplayName("PROBLEM: a Map's insertion order is LOST - keys come back alphabetically sorted")
    void mapOrderIsNotPreserved() throws Exception {
        // As-authored order is intentionally NOT alphabetical
        Map<String, String> map = new LinkedHashMap<>();
        // Keys go in out of alphabetical order, so sorted output cannot be mistaken for insertion
        // order.
        map.put("zebra", "1");
        map.put("alpha", "2");
        map.put("mike", "3");

        // Checking the string directly keeps the assertion independent of the iteration order of
        // whichever Map the engine returns.
        String serialized = TypeUtils.stringify(map);   // inspect the wire order directly
        // the wire order is NOT insertion order: keys come out alphabetically sorted
        Assertions.assertTrue(serialized.indexOf("alpha") < serialized.indexOf("mike"), serialized);
        Assertions.assertTrue(serialized.indexOf("mike")  < serialized.indexOf("zebra"), serialized);
        // once keys order is lost, (regex -> profile) pairing across two maps is unreliable.
    }

    // ---- THE MITIGATION -----------------------------------------------

    @Test
    @DisplayName("FIX: AlertSeverityMapper rule strings round-trip verbatim and in order as a List<String>")
    void severityRuleStringsRoundTripInList() throws Exception {
        // AlertSeverityMapper rules: "<groupRegex> -> <CODE>:<SEVERITY>[|...]", first match wins.
        List<String> rules = new ArrayList<>();
        // These rules contain ':', '|' and brackets but no comma, which is the one character a
        // list element cannot carry.
        rules.add("fcs_.* -> ALARM:ALARM_CRITICAL");                  // per-group override
        rules.add(".*_hot -> ALARM:ALARM_CRITICAL|WARNING:ALARM_SERIOUS"); // multi-channel emit
        rules.add(".*/Reb[0|1|2]/Heater.* -> ALARM:ALARM_CRITICAL");  // bracketed character class

        List<String> back = (List<String>) roundTrip(rules, typeOf("aStringList"));
        Assertions.assertEquals(rules, back);
    }

    @Test
    @DisplayName("FIX: a List of RuleEntry preserves ORDER and the regex survives verbatim")
    void listOfRuleEntryPreservesOrderAndRegex() throws Exception {
        // First-match-wins needs LIST semantics; a Map cannot carry a stable order.
        List<RuleEntry> rules = new ArrayList<>();
        // The order is significant because ".*" matches everything. Placed earlier, it would
        // shadow the specific entries.
        rules.add(new RuleEntry(".*/Reb[0|1|2]/Heater.*", "thermal"));  // specific first
        rules.add(new RuleEntry(".*/CCD.*/Temp.*", "focal-plane"));
        rules.add(new RuleEntry(".*", "default"));                      // broad catch-all last

        // Each RuleEntry is written out by toString() and read back through the single-String
        // constructor.
        List<RuleEntry> back = (List<RuleEntry>) roundTrip(rules, typeOf("aRuleList"));

        Assertions.assertEquals(3, back.size());
        Assertions.assertEquals("thermal", back.get(0).profile());                 // order/first-match preserved
        Assertions.assertEquals("focal-plane", back.get(1).profile());
        Assertions.assertEquals("default", back.get(2).profile(), "catch-all must remain last");
        Assertions.assertEquals(".*/Reb[0|1|2]/Heater.*", back.get(0).regex());    // [0|1|2] survives
        Assertions.assertEquals(".*/CCD.*/Temp.*", back.get(1).regex());
    }

    /***
     * A serializable rule entry. The regex and profile are base64-encoded so
     * characters such as {@code ,} cannot break the list encoding.
     * <b>Produced as {@link #toString()} and re-parsed by the single-String
     * {@link #RuleEntry(String)} constructor.</b>
     */
    public static final class RuleEntry {
        private final String regex;   // fields set once at construction
        private final String profile;

        /**
         * There are no null checks here. A null regex or profile only fails later, when toString()
         * calls getBytes on it.
         */
        public RuleEntry(String regex, String profile) {
            this.regex = regex;
            this.profile = profile;
        }

        /** Parse "base64(regex).base64(profile)" produced by {@link #toString()}. */
        public RuleEntry(String wire) {
            // The split limit is 2, so only the first '.' separates the fields. Base64url output
            // never contains '.', so a valid wire form has exactly one.
            String[] parts = wire.split("\\.", 2);
            // A wire form with no '.' produces one part and is rejected here. Any extra '.' stays
            // in parts[1] and fails in the decoder.
            if (parts.length != 2) {
                throw new IllegalArgumentException("bad RuleEntry wire form: " + wire);
            }
            this.regex = decode(parts[0]);
            this.profile = decode(parts[1]);
        }

        public String regex() {
            return regex;
        }

        public String profile() {
            return profile;
        }

        @Override
        public String toString() {
            // pure String form: base64(regex) "." base64(profile) - no Java serialization
            return encode(regex) + "." + encode(profile);
        }

        /**
         * This uses the URL-safe alphabet without padding, so the output holds only letters,
         * digits, '-' and '_'. No ',', ':', '[', ']' or '.' can reach the list encoding. For
         * example, "ab" encodes to "YWI" rather than "YWI=".
         */
        private static String encode(String s) {
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(s.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The URL decoder accepts the unpadded form. Any character outside the alphabet throws
         * IllegalArgumentException.
         */
        private static String decode(String s) {
            return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
        }
    }
}

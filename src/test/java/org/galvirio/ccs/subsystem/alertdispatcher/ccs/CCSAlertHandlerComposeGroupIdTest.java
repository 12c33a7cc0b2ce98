package org.galvirio.ccs.subsystem.alertdispatcher.ccs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.camera.sal.xml.Mapping;

/**
 * Pure unit tests for the dynamic alert_id composition used to split unrelated
 * dynamic alerts out of a shared static group. A single
 * {@link Mapping.Match} can carry a designated "additional group key"; when it
 * does, the resulting group id is {@code <groupName>/<tagValue>} (distinct
 * {@code AdditionalGroupKey} values become distinct groups), and when it does
 * not, the group id stays {@code <groupName>} (backward compatible).
 */
class CCSAlertHandlerComposeGroupIdTest {

    /**
     * Each line reads "name: |regex| | |Tag:$n|", where $1 takes the regex's first capture group
     * as the tag value. Only an AdditionalGroupKey tag changes the group id.
     */
    private static Mapping mappingUnderTest() throws IOException {
        // One line with the tokenized image id -> AdditionalGroupKey (the
        // path that must split per id); one plain static line for contrast.
        String map = String.join("\n",
                "image_data_problem: |image-handling.*/problem_with_image/(.*)| | |AdditionalGroupKey:$1|",
                "command_failure: |(.*)/(CMDFAIL)| | |Subsystem:$1|");
        return new Mapping(new ByteArrayInputStream(map.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    @DisplayName("AdditionalGroupKey present -> pattern name gets the tag value appended")
    void composesDynamicIdFromDesignatedTag() throws IOException {
        // The capture (.*) yields "123456", which is appended after a slash to give
        // "image_data_problem/123456".
        Mapping.Match m = mappingUnderTest().match("image-handling-dc3/problem_with_image/123456");
        Assertions.assertNotNull(m, "the image line should match");
        // the only tag on this line is the designated additional-group key
        Assertions.assertEquals("image_data_problem/123456", CCSAlertHandler.composeGroupId(m));
    }

    @Test
    @DisplayName("AdditionalGroupKey absent -> bare pattern name (backward compatible)")
    void plainMatchYieldsPatternName() throws IOException {
        // The Subsystem tag identifies the source but is not a grouping key, so the id stays the
        // bare pattern name.
        Mapping.Match m = mappingUnderTest().match("some-subsystem/CMDFAIL");
        Assertions.assertNotNull(m, "the command_failure line should match");
        // only a "Subsystem" identity tag -> not a grouping key -> bare name
        Assertions.assertEquals("command_failure", CCSAlertHandler.composeGroupId(m));
    }

    @Test
    @DisplayName("two different image ids compose to two different group ids")
    void differentImageIdsGiveDifferentGroups() throws IOException {
        Mapping mapping = mappingUnderTest();
        // The dc1/dc9 prefix lies outside the capture, so only the image id makes the two group
        // ids differ.
        String a = CCSAlertHandler.composeGroupId(mapping.match("image-handling-dc1/problem_with_image/111"));
        String b = CCSAlertHandler.composeGroupId(mapping.match("image-handling-dc9/problem_with_image/222"));
        Assertions.assertEquals("image_data_problem/111", a);
        Assertions.assertEquals("image_data_problem/222", b);
    }
}

/*
 * Tests LockManager's tables of maximum levels for users and for "@"-prefixed groups. Each table
 * entry is either a name pattern with a level or, when its value is blank, a reference to another
 * group. setupClass builds the map, normalizes it and starts the agent, then pushes the map in
 * through the agent's ConfigurationService. The agent and the map are shared by every test, and
 * resetConfig re-applies the map before each test. The assertions compare the raw listing with the
 * resolved view, where group references are expanded.
 */
package org.galvirio.ccs.subsystem.lockmanager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.ConfigurationService;
import org.galvirio.ccs.bootstrap.BootstrapTestUtils;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.services.AgentStateService;
import org.testng.Assert;

public class LockManagerTest extends CcsTestCaseTemplate {

    /**
     * Holds the table after normalizeLevelsConfig, so resetConfig pushes that form back into the
     * agent.
     */
    private static Map<String, Map<String, String>> maxLevelConfig;

    /**
     * One agent is shared by all tests; it is started in setupClass and shut down in
     * tearDownClass.
     */
    private static LockManager lockMan;

    @BeforeClass
    public static void setupClass() throws InterruptedException, TimeoutException {

        // Keys and values are padded with stray spaces on purpose. The listings expected below
        // show them trimmed, for example " b* " as b* and " 66 " as 66.
        maxLevelConfig = new HashMap<>();
        {
            Map<String, String> userMap = new HashMap<>();
            // The symbolic values for user0 appear unchanged in the raw listing. In the resolved
            // view MAX shows as 99, NORMAL shows as 0, and b1 disappears under b*:66.
            userMap.put("a1 ", " 10");
            userMap.put(" b* ", " 66 ");
            userMap.put("b1 ", " ENGINEERING_ADVANCED ");
            userMap.put("b2 ", "MAX");
            userMap.put("*b3*", " NORMAL ");
            maxLevelConfig.put("user0", userMap);
        }
        {
            Map<String, String> userMap = new HashMap<>();
            userMap.put("a1", " 2");
            // A blank or whitespace-only value makes the key a group reference rather than a
            // level.
            userMap.put(" group0 ", "  ");
            userMap.put("a3 ", " 3 ");
            maxLevelConfig.put("user1", userMap);
        }
        {
            Map<String, String> userMap = new HashMap<>();
            userMap.put("group1", "");
            maxLevelConfig.put("user2", userMap);
        }
        {
            Map<String, String> userMap = new HashMap<>();
            userMap.put("group1", "");
            userMap.put("b2", "2");
            userMap.put("group2", "");
            maxLevelConfig.put("user3", userMap);
        }
        {
            Map<String, String> userMap = new HashMap<>();
            userMap.put("group3", "");
            userMap.put("a* ", "5");
            userMap.put(" a3", "2");
            userMap.put("b*", "10 ");
            maxLevelConfig.put("user4", userMap);
        }
        {
            Map<String, String> userMap = new HashMap<>();
            userMap.put("* ", " 1");
            maxLevelConfig.put("@group0", userMap);
        }
        {
            Map<String, String> userMap = new HashMap<>();
            // group1 references group2 and group2 references group1. The resolved view expects
            // both to end up with the same entries, so this cycle must not loop.
            userMap.put("a*", "2");
            userMap.put("group0", "");
            userMap.put("b1", "3");
            userMap.put("group2", " ");
            maxLevelConfig.put("@group1", userMap);
        }
        {
            Map<String, String> userMap = new HashMap<>();
            userMap.put("b2", "3");
            userMap.put("group1", "");
            maxLevelConfig.put("@group2", userMap);
        }
        {
            // group3 references group4, which has c4:20, while group3 itself has c*:3. The
            // resolved @group3 keeps c*:3 and drops c4, so maxLevel(user4,c4) expects 3.
            Map<String, String> userMap = new HashMap<>();
            userMap.put(" a*", " 6");
            userMap.put("a3 ", "3");
            userMap.put("*b", "16");
            userMap.put("c* ", "3");
            userMap.put(" group4", " ");
            maxLevelConfig.put("@group3", userMap);
        }
        {
            Map<String, String> userMap = new HashMap<>();
            userMap.put(" c* ", " 10 ");
            userMap.put("c4", "20");
            userMap.put("b2", "30");
            maxLevelConfig.put("@group4", userMap);
        }

        // The returned map replaces the hand-built one, so later pushes use the trimmed keys and
        // values.
        maxLevelConfig = LockManager.normalizeLevelsConfig(maxLevelConfig);


        // The property is set before the LockManager is constructed and started, so it is already
        // in place when the agent comes up.
        BootstrapTestUtils.setDefaultProperty("org.galvirio.ccs.lockservice.enforceLevel", "STRICT");
        System.out.println("Starting Lock Manager.");
        lockMan = new LockManager();
        lockMan.startAgent();
        // Blocks for up to 120 seconds until the agent reaches OPERATIONAL, and only then pushes
        // the configuration.
        lockMan.getAgentService(AgentStateService.class).waitForStatePredicate(state -> state.isInState(PhaseState.OPERATIONAL), 120, TimeUnit.SECONDS);
        // The table is passed as the "maxLevelMap" entry under "/".
        lockMan.getAgentService(ConfigurationService.class).change("/", "maxLevelMap", maxLevelConfig);
        System.out.println(lockMan.printMaxLevels("", "", false));
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        maxLevelConfig = null;
        System.out.println("Shutting down Lock Manager.");
        lockMan.shutdownAgent();
        // Puts the enforcement property back to OFF after this class's agent is gone.
        BootstrapTestUtils.setDefaultProperty("org.galvirio.ccs.lockservice.enforceLevel", "OFF");
        Thread.sleep(1000);

    }

    @Before
    public void setupTest() {
        // Re-applies the shared table before each test, so setUser, setGroup and setMaxLevel edits
        // cannot leak between tests in any order.
        resetConfig();
    }

    @After
    public void tearDownTest() throws Exception {
    }

    @Test
    public void testPrintMaxLevels() {

        // The raw listing puts groups before users, with names shown without "@". Each list starts
        // with group references (value blank), followed by patterns in sorted order, and the
        // output ends with a trailing line separator.
        Assert.assertEquals(lockMan.printMaxLevels("", "", false), String.join(System.lineSeparator(),
                "Groups:",
                "  group0 : [*:1]",
                "  group1 : [group0:, group2:, a*:2, b1:3]",
                "  group2 : [group1:, b2:3]",
                "  group3 : [group4:, *b:16, a*:6, a3:3, c*:3]",
                "  group4 : [b2:30, c*:10, c4:20]",
                "Users:",
                "  user0 : [*b3*:NORMAL, a1:10, b*:66, b1:ENGINEERING_ADVANCED, b2:MAX]",
                "  user1 : [group0:, a1:2, a3:3]",
                "  user2 : [group1:]",
                "  user3 : [group1:, group2:, b2:2]",
                "  user4 : [group3:, a*:5, a3:2, b*:10]",
                ""));

        // The resolved view expands references and collapses entries. user4's own a*:5 overrides
        // a*:6 from group3, and a3:2 is absorbed by a*:5. Groups keep their "@" prefix here, and
        // entries are printed as "name : level".
        Assert.assertEquals(lockMan.printMaxLevels("", "", true), String.join(System.lineSeparator(),
                "@group0 : [* : 1]",
                "@group1 : [* : 1, a* : 2, b1 : 3, b2 : 3]",
                "@group2 : [* : 1, a* : 2, b1 : 3, b2 : 3]",
                "@group3 : [*b : 16, a* : 6, b2 : 30, c* : 3]",
                "@group4 : [b2 : 30, c* : 10, c4 : 20]",
                "user0 : [*b3* : 0, a1 : 10, b* : 66, b2 : 99]",
                "user1 : [* : 1, a1 : 2, a3 : 3]",
                "user2 : [* : 1, a* : 2, b1 : 3, b2 : 3]",
                "user3 : [* : 1, a* : 2, b1 : 3, b2 : 2]",
                "user4 : [*b : 16, a* : 5, b* : 10, c* : 3]"
        ));

        // With a name given, only that entry's list is returned, in raw form, joined by ", " and
        // without brackets.
        Assert.assertEquals(lockMan.printMaxLevels("group1", "", false),
                String.join(", ",
                "group0:",
                "group2:",
                "a*:2",
                "b1:3"
        ));

        // The name argument is trimmed. In resolved form, each entry goes on its own line.
        Assert.assertEquals(lockMan.printMaxLevels("user0 ", "", true), String.join(System.lineSeparator(),
                "*b3* : 0",
                "a1 : 10",
                "b* : 66",
                "b2 : 99"
        ));
    }

    @Test
    public void testSetUser() {
        // A blank definition removes the user. After that, maxLevel for user4 falls back to "0"
        // and group3 lists no users, which shows as ".".
        Assert.assertEquals(lockMan.setUser("user4", " "), "Removed user user4.");
        Assert.assertEquals(lockMan.maxLevel("user4", "b2"), "0");
        Assert.assertEquals(lockMan.group("group3"), ".");
        // Definitions are accepted with or without brackets and with loose spacing around ":" and
        // ",". Both forms must give the same listing, s1.
        lockMan.setUser("user4", " [a1 : 2, group3:, * : 1, a3 : 3]");
        String s1 = "group3:, *:1, a1:2, a3:3";
        Assert.assertEquals(lockMan.printMaxLevels("user4", "", false), s1);
        lockMan.setUser("user4", "group3 : ,  a1 : 2, *: 1, a3:3 ");
        Assert.assertEquals(lockMan.printMaxLevels(" user4 ", "", false), s1);
    }

    @Test
    public void testSetGroup() {
        // Emptying group0 leaves user1 with no rule for "x", so the result is "0". Redefining the
        // group with *:2 raises it to "2".
        lockMan.setGroup(" group0", "");
        Assert.assertEquals(lockMan.maxLevel("user1", "x"), "0", "maxLevel(user1,x)");
        lockMan.setGroup(" group0", "*:2");
        Assert.assertEquals(lockMan.maxLevel("user1", "x"), "2", "maxLevel(user1,x)");
    }

    @Test
    public void testSetMaxLevel() {
        try {
            // Unknown names are rejected with IllegalArgumentException rather than being created.
            lockMan.setMaxLevel("x", "a1", "10");
            Assert.fail();
        } catch (IllegalArgumentException x) {
            Assert.assertEquals(x.getMessage(), "No such user or group: x");
        }
        lockMan.setMaxLevel("user1", "a1", "5");
        Assert.assertEquals(lockMan.printMaxLevels("user1", "", false), "group0:, a1:5, a3:3");
        // A new pattern is added to the user's list, and the listing keeps it sorted between a1
        // and a3.
        lockMan.setMaxLevel("user1", "a2", "2");
        Assert.assertEquals(lockMan.printMaxLevels("user1", "", false), "group0:, a1:5, a2:2, a3:3");
    }

    @Test
    public void testGroups() {
        Assert.assertEquals(lockMan.groups(), String.join(System.lineSeparator(),
                "group0 : [*:1]",
                "group1 : [group0:, group2:, a*:2, b1:3]",
                "group2 : [group1:, b2:3]",
                "group3 : [group4:, *b:16, a*:6, a3:3, c*:3]",
                "group4 : [b2:30, c*:10, c4:20]",
                ""));
    }

    @Test
    public void testGroup() {
        try {
            lockMan.group("x");
            Assert.fail("Failed to detect non-existent group.");
        } catch (IllegalArgumentException x) {
            Assert.assertEquals(x.getMessage(), "No such group: x", "Detecting non-existent group");
        }

        // The expected result lists users reaching the group directly or through other groups.
        // user1 names group0 itself; user2 and user3 reach it through group1.
        Assert.assertEquals(lockMan.group(" group0 "), "user1, user2, user3.", "Testing group(0)");
        Assert.assertEquals(lockMan.group("group1 "), "user2, user3.", "Testing group(1)");
        Assert.assertEquals(lockMan.group("group2"), "user2, user3.", "Testing group(2)");
        Assert.assertEquals(lockMan.group("group3"), "user4.", "Testing group(3)");
        Assert.assertEquals(lockMan.group("group4"), "user4.", "Testing group(4)");
    }

    @Test
    public void testMaxLevel() {
        // Among the patterns that match, the expected result is the highest. For b3, *b3*:0 and
        // b*:66 both match, giving 66. For ab3, only *b3* matches, giving 0. With no match at all,
        // as for x, the result is 0.
        Assert.assertEquals(lockMan.maxLevel("user0", "a1"), "10", "maxLevel(user0,a1)");
        Assert.assertEquals(lockMan.maxLevel("user0", "b0"), "66", "maxLevel(user0,b0)");
        Assert.assertEquals(lockMan.maxLevel("user0", "b1"), "66", "maxLevel(user0,b1)");
        Assert.assertEquals(lockMan.maxLevel("user0", "b2"), "99", "maxLevel(user0,b2)");
        Assert.assertEquals(lockMan.maxLevel("user0", "ab3"), "0", "maxLevel(user0,ab3)");
        Assert.assertEquals(lockMan.maxLevel("user0", "b3"), "66", "maxLevel(user0,b3)");
        Assert.assertEquals(lockMan.maxLevel("user0", "x"), "0", "maxLevel(user0,x)");

        Assert.assertEquals(lockMan.maxLevel("user1", "a1"), "2", "maxLevel(user1,a1)");
        Assert.assertEquals(lockMan.maxLevel("user1", "a3"), "3", "maxLevel(user1,a3)");
        Assert.assertEquals(lockMan.maxLevel("user1", "x"), "1", "maxLevel(user1,x)");

        Assert.assertEquals(lockMan.maxLevel("user2", "x"), "1", "maxLevel(user2,x)");
        Assert.assertEquals(lockMan.maxLevel("user2", "a1"), "2", "maxLevel(user2,a1)");
        Assert.assertEquals(lockMan.maxLevel("user2", "b1"), "3", "maxLevel(user2,b1)");
        Assert.assertEquals(lockMan.maxLevel("user2", "b2"), "3", "maxLevel(user2,b2)");

        Assert.assertEquals(lockMan.maxLevel("user3", "x"), "1", "maxLevel(user3,x)");
        Assert.assertEquals(lockMan.maxLevel("user3", "b2"), "2", "maxLevel(user3,b2)");

        // A group is looked up only by its "@" name. The bare "group1" matches no user and gives
        // "0".
        Assert.assertEquals(lockMan.maxLevel("group1", "a"), "0", "maxLevel(group1,a)");
        Assert.assertEquals(lockMan.maxLevel("@group1", "a"), "2", "maxLevel(@group1,a)");

        Assert.assertEquals(lockMan.maxLevel("user4", "a0"), "5", "maxLevel(user4,a0)");
        // user4 has a3:2 and a*:5, and the expected result is 5. So the pattern does not win just
        // by naming the level exactly.
        Assert.assertEquals(lockMan.maxLevel("user4", "a3"), "5", "maxLevel(user4,a3)");
        Assert.assertEquals(lockMan.maxLevel("user4", "b2"), "10", "maxLevel(user4,b2)");
        Assert.assertEquals(lockMan.maxLevel("user4", "a0"), "5", "maxLevel(user4,a0)");
        Assert.assertEquals(lockMan.maxLevel("user4", "cb"), "16", "maxLevel(user4,cb)");
        Assert.assertEquals(lockMan.maxLevel("user4", "ca"), "3", "maxLevel(user4,ca)");
        Assert.assertEquals(lockMan.maxLevel("user4", "c4"), "3", "maxLevel(user4,c4)");
    }

    /**
     * Pushes the stored table back to the same "/" and "maxLevelMap" entry that setupClass used.
     */
    private static void resetConfig() {
        lockMan.getAgentService(ConfigurationService.class).change("/", "maxLevelMap", maxLevelConfig);
    }
}

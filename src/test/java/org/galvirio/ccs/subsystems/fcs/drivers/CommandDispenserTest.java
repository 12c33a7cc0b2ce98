/*
 * Exercises CommandDispenser, which issues a token for each registered command string, stores a
 * response under a registered token, and hands it back with a timeout. The asserted examples
 * derive each token from the first two comma-separated fields: "toto,129" gives "toto129" and
 * "rsdo,2F,1003,03" gives "rsdo2F". One static dispenser serves every test, so registrations and
 * responses build up across them. setUpClass registers "rsdo,2a,1004,30", whose token "rsdo2a"
 * several tests rely on.
 */
package org.galvirio.ccs.subsystems.fcs.drivers;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.messaging.CcsTestCaseTemplate;
import org.galvirio.ccs.subsystems.fcs.errors.CanOpenCallTimeoutException;

public class CommandDispenserTest extends CcsTestCaseTemplate {

    private static CommandDispenser commandDispenser;
    private static String aCommand;
    private static String aToken;
    private static String aResponse;

    public CommandDispenserTest() {
    }

    @BeforeClass
    public static void setUpClass() {
        System.out.println("***************************************");
        System.out.println("TESTS OF CommandDispenser");
        commandDispenser = new CommandDispenser();
        aCommand = "rsdo,2a,1004,30";
        aToken = "rsdo2a";
        aResponse = "rsdo,0,2a,23157";
        // This registration creates the token aToken ("rsdo2a") that testRegisterResponse,
        // testGetCommandResponse and testIsTokenUsed need to find.
        commandDispenser.register(aCommand);
    }

    @AfterClass
    public static void tearDownClass() {
        System.out.println("********* end of CommandDispenser tests *************");
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    /**
     * Test of register method, of class CommandDispenser.
     */
    @Test
    public void testRegister() {
        System.out.println("register");
        String command = "";
        try {
            // An empty command string must be refused with IllegalArgumentException before any
            // token is made.
            commandDispenser.register(command);
            Assert.fail("A command should not be null. An IllegalArgumentException should have been raised.");
        } catch (IllegalArgumentException ex) {
            System.out.println("null command:" + ex);
        }
        command = "toto,129";
        String expResult = "toto129";
        // register returns the token and records it, so isTokenUsed reports it straight away.
        String result = commandDispenser.register(command);
        Assert.assertEquals("Token for command" + command + " is " + result, expResult, result);
        Assert.assertTrue("Token should be now in the map.", commandDispenser.isTokenUsed(result));
        command = "rsdo,2F,1003,03";
        expResult = "rsdo2F";
        result = commandDispenser.register(command);
        Assert.assertEquals("Token for command" + command + " is " + result, expResult, result);
        Assert.assertTrue("Token should be now in the map.", commandDispenser.isTokenUsed(result));
    }

    /**
     * Test of registerResponse method, of class CommandDispenser.
     */
    @Test
    public void testRegisterResponse() {
        System.out.println("registerResponse");
        String token = "rsdo2F";
        String response = "";
        try {
            // An empty response must be refused with IllegalArgumentException.
            commandDispenser.registerResponse(token, response);
            Assert.fail("Response is null - an IllegalArgumentException should have been raised.");
        } catch (IllegalArgumentException ex) {
            System.out.println("Response is null:" + ex);
        }
        token = "bidon";
        response = aResponse;
        try {
            // A token that was never registered ("bidon") must be refused, so responses can be
            // stored only for known commands.
            commandDispenser.registerResponse(token, response);
            Assert.fail("Invalid token - an IllegalArgumentException should have been raised.");
        } catch (IllegalArgumentException ex) {
            System.out.println("Invalid token:" + ex);
        }
        String expResult = aToken;
        // On success registerResponse returns the token it stored the response under.
        String result = commandDispenser.registerResponse(aToken, aResponse);
        Assert.assertEquals("registerResponse sends back the token.", expResult, result);
    }

    /**
     * Test of getCommandResponse method, of class CommandDispenser.
     */
    @Test
    public void testGetCommandResponse() throws CanOpenCallTimeoutException {
        System.out.println("getCommandResponse");
        long timeout = 10;
        
        // Stores the response for aToken here, as test methods may run in any order.
        commandDispenser.registerResponse(aToken, aResponse);
        // The response is already stored, so the call returns it rather than waiting out the
        // timeout.
        String result = commandDispenser.getCommandResponse(aToken, timeout);
        Assert.assertEquals("Reponse to command " + aCommand + " must be " + aResponse, aResponse, result);
        String token = "tata2";
        // Registering "tata,2" creates token "tata2" but stores no response for it, so the short
        // wait below must end in CanOpenCallTimeoutException.
        commandDispenser.register("tata,2");
        timeout = 1;
        try {
            commandDispenser.getCommandResponse(token, timeout);
            Assert.fail("For token " + token + "a CanOpenCallTimeoutException shoul be raised.");
        } catch (CanOpenCallTimeoutException ex) {
            System.out.println("No response was received for command:tata,2 " + ex);
        }
    }

    /**
     * Test of remove method, of class CommandDispenser.
     */
    @Test
    public void testRemove() {
        System.out.println("remove");

        String token = commandDispenser.register("wsdo,2a,1004,30,4");
        Assert.assertTrue("Token is used:", commandDispenser.isTokenUsed(token));
        // After remove, the same token must report unused again.
        commandDispenser.remove(token);
        Assert.assertFalse("Token has been removed", commandDispenser.isTokenUsed(token));
    }

    /**
     * Test of isTokenUsed method, of class CommandDispenser.
     */
    @Test
    public void testIsTokenUsed() {
        System.out.println("isTokenUsed");
        Assert.assertTrue("Token used:" + aToken, commandDispenser.isTokenUsed(aToken));
        String token = "j4415";
        // "j4415" is never registered in this class, so it must report unused.
        Assert.assertFalse("Token non used:" + token, commandDispenser.isTokenUsed(token));
    }

}

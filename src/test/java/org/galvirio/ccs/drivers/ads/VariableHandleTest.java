package org.galvirio.ccs.drivers.ads;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

/**
 * Tests for VariableHandle public constructor/methods.
 */
public class VariableHandleTest {

    // Values for testing.
    private static final int TEST_HANDLE = 1234;
    private static final String TEST_VARNAME = "foo";
    private static final int TEST_SIZE = 321;

    // The test object.
    private static VariableHandle varHandle;

    /**
     * Creation of the handle to be tested.
     */
    @BeforeAll
    public static void setup() {
        // Built once and shared. Each test only reads it, so test order does not matter.
        varHandle = new VariableHandle(TEST_HANDLE, TEST_VARNAME, TEST_SIZE);
    }

    /**
     * Test of getHandleValue method, of class VariableHandle.
     */
    @Test
    @DisplayName("Getting the variable handle value.")
    public void testGetHandleValue() {
        int expResult = TEST_HANDLE;
        int result = varHandle.getHandleValue();
        assertEquals(expResult, result, "Wrong handle value.");
    }

    /**
     * Test of getName method, of class VariableHandle.
     */
    @Test
    @DisplayName("Getting the variable name.")
    public void testGetName() {
        String expResult = TEST_VARNAME;
        String result = varHandle.getName();
        assertEquals(expResult, result, "Wrong variable name.");
    }

    /**
     * Test of getVarSize method, of class VariableHandle.
     */
    @Test
    @DisplayName("Getting the variable size.")
    public void testGetVarSize() {
        int expResult = TEST_SIZE;
        int result = varHandle.getVarSize();
        assertEquals(expResult, result);
    }

    /**
     * Test of createBuffer method, of class VariableHandle.
     */
    @Test
    @DisplayName("Creating a ByteBuffer for I/O operations.")
    public void testCreateBuffer() {
        // Each call should give a fresh buffer: capacity and limit equal the variable size 321,
        // position 0, and little-endian order to match the ints the mock library writes.
        ByteBuffer buf = varHandle.createBuffer();
        assertNotNull(buf);
        assertAll("Check of ByteBuffer properties.",
                () -> assertEquals(ByteOrder.LITTLE_ENDIAN, buf.order(), "Wrong byte order."),
                () -> assertEquals(TEST_SIZE, buf.capacity(), "Wrong capacity."),
                () -> assertEquals(TEST_SIZE, buf.limit(), "Wrong limit."),
                () -> assertEquals(0, buf.position(), "Wrong position.")
        );
    }

}

package org.galvirio.ccs.drivers.ads;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;

/**
 * Test cases for the Notification class constructors and methods.
 */
public class NotificationTest {

    // Notification handle value.
    private static final int TEST_HANDLE = 123;
    // Handle to be associated with a notification (mocked).
    private static VariableHandle varHandle;
    // Data transfer buffer (mocked).
    private static ByteBuffer buff;
    // Notification object to be tested.
    private static Notification notice;

    /**
     * Creation of mock objects and the notification object to be
     * tested before running the test cases.
     */
    @BeforeAll
    public static void setup() {
        // One Notification is built once and shared by all tests. No getter may touch the mocks,
        // or a later verifyNoInteractions would fail.
        varHandle = mock(VariableHandle.class);
        buff = mock(ByteBuffer.class);
        notice = new Notification(TEST_HANDLE, varHandle, buff);
    }

    /**
     * Test of getNotificationHandle method, of class Notification.
     */
    @Test
    @DisplayName("Getting the notification handle value.")
    public void testGetNotificationHandle() {
        int expResult = TEST_HANDLE;
        int result = notice.getNotificationHandle();
        assertEquals(expResult, result, "Wrong notification handle.");
    }

    /**
     * Test of getVariableHandle method, of class Notification.
     */
    @Test
    @DisplayName("Getting the VariableHandle.")
    public void testGetVariableHandle() {
        VariableHandle result = notice.getVariableHandle();
        // There should be no interactions with the handle objects.
        assertEquals(varHandle, result, "Wrong variable handle.");
        // The getter must hand back the stored mock without calling any of its methods.
        verifyNoInteractions(result);
    }

    /**
     * Test of getData method, of class Notification.
     */
    @Test
    @DisplayName("Getting the data buffer.")
    public void testGetData() {
        ByteBuffer result = notice.getData();
        // There should be no interactions with the mocked data buffer.
        assertEquals(buff, result, "Wrong ByteBuffer instance.");
        // The buffer must come back as the same instance, not read, flipped or rewound.
        verifyNoInteractions(result);
    }

}

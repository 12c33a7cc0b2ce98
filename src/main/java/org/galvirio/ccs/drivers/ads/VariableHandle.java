package org.galvirio.ccs.drivers.ads;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wrapper for a handle to a little-endian variable on the remote device.
 * This class only holds data; the work is done by the <code>ADSDriver</code>
 * class.
 */
public class VariableHandle {

    private final int handleValue;
    private final String name;
    private final int varSize;

    /**
     * Package-private, so only classes in this package such as ADSDriver create handles.
     */
    VariableHandle(final int handle, final String name, final int varSize) {
        this.handleValue = handle;
        this.name = name;
        this.varSize = varSize;
    }

    public int getHandleValue() {
        return handleValue;
    }

    public String getName() {
        return name;
    }

    public int getVarSize() {
        return varSize;
    }

    /**
     * Sized to getVarSize(), so it passes writeVariable()'s capacity check.
     */
    public ByteBuffer createBuffer() {
        return ByteBuffer.wrap(new byte[getVarSize()]).order(ByteOrder.LITTLE_ENDIAN);
    }
}

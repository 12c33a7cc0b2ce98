/*
 * Gathers the fixed codes used to talk to EPOS controllers over CANopen. Modes and control words
 * carry the numbers written to the device. States decode the status word by a mask and a value.
 * The dictionary enums give each object's index, subindex, byte size and sign, so a driver can
 * build a read or write and decode the reply. Nothing here holds mutable state.
 */
package org.galvirio.ccs.subsystems.fcs;

/**
 * The enumerations of the EPOS motor controllers: operation modes, device states, control words
 * and the objects of their dictionary that the drivers read and write.
 */
public class EPOSEnumerations {

    /**
     * Private constructor: the class only holds the nested types.
     */
    private EPOSEnumerations() {
    }

    /** Modes of operation (object 0x6060). */
    public enum EposMode {
        /**
         * The code is the value written to 0x6060; negative codes are manufacturer-specific modes,
         * positive ones the standard profile modes.
         */
        PROFILE_POSITION(1), PROFILE_VELOCITY(3), HOMING(6), POSITION(-1), VELOCITY(-2), CURRENT(-3), MASTER_ENCODER(-5);

        private final int code;

        EposMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /** The mode of this code, as the controller displays it (0x6061). */
        public static EposMode fromCode(int code) {
            // Linear search; the seven codes are distinct, so at most one mode matches.
            for (EposMode m : values()) {
                if (m.code == code) {
                    return m;
                }
            }
            // Any code not listed, such as 0, throws rather than returning a default.
            throw new IllegalArgumentException("Unknown EPOS mode code " + code);
        }
    }

    /** States of the drive state machine, read from the status word (0x6041). */
    public enum EposState {
        NOT_READY_TO_SWITCH_ON(0x4F, 0x00), SWITCH_ON_DISABLED(0x4F, 0x40), READY_TO_SWITCH_ON(0x6F, 0x21),
        SWITCHED_ON(0x6F, 0x23), OPERATION_ENABLE(0x6F, 0x27), QUICK_STOP_ACTIVE(0x6F, 0x07),
        /**
         * UNKNOWN's mask 0 gives 0 for any word, which never equals -1, so it never matches in the
         * loop and is only returned after it.
         */
        FAULT_REACTION_ACTIVE(0x4F, 0x0F), FAULT(0x4F, 0x08), UNKNOWN(0, -1);

        private final int mask;
        private final int value;

        EposState(int mask, int value) {
            this.mask = mask;
            this.value = value;
        }

        /** The state that a status word shows. */
        public static EposState fromStatusWord(int statusWord) {
            for (EposState s : values()) {
                // Order matters, because the first state whose masked bits match wins. Example:
                // 0x0237 & 0x4F is 0x07, which matches neither of the first two; 0x0237 & 0x6F is
                // 0x27, which is not 0x21 or 0x23, so the result is OPERATION_ENABLE.
                if ((statusWord & s.mask) == s.value) {
                    return s;
                }
            }
            return UNKNOWN;
        }
    }

    /** Control words (object 0x6040). */
    public enum ControlWord {
        /**
         * SWITCH_ON and DISABLE_OPERATION share 0x7, since the same word causes a different
         * transition depending on the current state; HALT is 0xF plus bit 8, and FAULT_RESET is
         * bit 7 alone.
         */
        DISABLE_VOLTAGE(0x0), QUICK_STOP(0x2), SHUTDOWN(0x6), SWITCH_ON(0x7), DISABLE_OPERATION(0x7),
        SWITCH_ON_ENABLE_OPERATION(0xF), ABSOLUTE_POSITION(0x1F), ABSOLUTE_POSITION_AND_MOVE(0x3F),
        RELATIVE_POSITION_AND_MOVE(0x7F), HALT(0x10F), FAULT_RESET(0x80);

        private final int value;

        ControlWord(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** An object of an EPOS dictionary: index, subindex, size in bytes and whether it is signed. */
    public interface DictionaryObject {

        /**
         * Index of the object in the dictionary, such as 0x6081.
         */
        int getIndex();

        int getSubindex();

        /**
         * Number of bytes the value takes on the bus: 1, 2 or 4 in the constants shown here.
         */
        int getSize();

        /**
         * Whether the raw bytes are read as two's complement, as for HomePosition and
         * MaxPositionLimit.
         */
        boolean isSigned();
    }

    /** Objects of the digital inputs and outputs and of the position profile. */
    public enum Parameter implements DictionaryObject {
        /**
         * ConfigurationOfDigitalInput1 and 2 share index 0x2070 and differ only by subindex, so an
         * object is identified by the pair, not by the index alone.
         */
        ConfigurationOfDigitalInput1(0x2070, 1, 2, false), ConfigurationOfDigitalInput2(0x2070, 2, 2, false),
        DigitalInputFonctionnalityState(0x2071, 1, 2, false), DigitalInputFonctionnalityMask(0x2071, 2, 2, false),
        DigitalInputFonctionnalityPolarity(0x2071, 3, 2, false), DigitalInputFonctionnalityExecutionMask(0x2071, 4, 2, false),
        DigitalOutputFonctionnalityState(0x2078, 1, 2, false), DigitalOutputFonctionnalityMask(0x2078, 2, 2, false),
        DigitalOutputFonctionnalityPolarity(0x2078, 3, 2, false),
        ConfigurationOfDigitalOutput1(0x2079, 1, 1, false), ConfigurationOfDigitalOutput2(0x2079, 2, 1, false),
        ConfigurationOfDigitalOutput3(0x2079, 3, 1, false), ConfigurationOfDigitalOutput4(0x2079, 4, 1, false),
        /**
         * These profile objects have the same index, subindex, size and sign as in EposParameter,
         * so either enum addresses the same object.
         */
        ProfileVelocity(0x6081, 0, 4, false), ProfileAcceleration(0x6083, 0, 4, false), ProfileDeceleration(0x6084, 0, 4, false);

        private final int index;
        private final int subindex;
        private final int size;
        private final boolean signed;

        Parameter(int index, int subindex, int size, boolean signed) {
            this.index = index;
            this.subindex = subindex;
            this.size = size;
            this.signed = signed;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public int getSubindex() {
            return subindex;
        }

        @Override
        public int getSize() {
            return size;
        }

        @Override
        public boolean isSigned() {
            return signed;
        }
    }

    /** Objects of the sensor, homing, limits and profile configuration. */
    public enum EposParameter implements DictionaryObject {
        /**
         * HomingMethod is a one-byte signed object, so negative method numbers fit.
         */
        PositionSensorType(0x2210, 2, 2, false), HomePosition(0x2081, 0, 4, true), HomingMethod(0x6098, 0, 1, true),
        CurrentThresholdHomingMode(0x2080, 0, 2, false), DigitalOutputFonctionnalityState(0x2078, 1, 2, false),
        MaxFollowingError(0x6065, 0, 4, false), MaxPositionLimit(0x607D, 2, 4, true), PolePairNumber(0x6410, 3, 1, false),
        ProfileVelocity(0x6081, 0, 4, false), ProfileAcceleration(0x6083, 0, 4, false), ProfileDeceleration(0x6084, 0, 4, false);

        private final int index;
        private final int subindex;
        private final int size;
        private final boolean signed;

        EposParameter(int index, int subindex, int size, boolean signed) {
            this.index = index;
            this.subindex = subindex;
            this.size = size;
            this.signed = signed;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public int getSubindex() {
            return subindex;
        }

        @Override
        public int getSize() {
            return size;
        }

        @Override
        public boolean isSigned() {
            return signed;
        }
    }
}

package org.galvirio.ccs.utilities.conv;

/**
 * A text that cannot be read as the requested type. Its message quotes the text.
 */
public class TypeConversionException extends IllegalArgumentException {

    public TypeConversionException(String message) {
        super(message);
    }

    public TypeConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}

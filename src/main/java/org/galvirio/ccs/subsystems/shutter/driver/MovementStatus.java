/*
 * Numeric movement status codes, 0 for success and 1 to 11 for distinct failures, plus a lookup
 * that turns a code into readable text; the blade set configuration reader stamps a freshly read
 * calibration with STS_NORMAL.
 */
package org.galvirio.ccs.subsystems.shutter.driver;

/**
 *
 * This class defines movement status codes.
 *
 */
public class MovementStatus {

	/**
	 * Values run 0 to 11 with no gaps or repeats, which the switch in message() relies on, since
	 * two constants with the same value would be duplicate case labels and fail to compile.
	 */
	public static final int STS_NORMAL             =  0;
	public static final int STS_POS_EOT_LIMIT      =  1;
	public static final int STS_NEG_EOT_LIMIT      =  2;
	public static final int STS_POS_SOFT_LIMIT     =  3;
	public static final int STS_NEG_SOFT_LIMIT     =  4;
	public static final int STS_EXCS_POSN_ERROR    =  5;
	public static final int STS_UNKN_MOVE_TRUNC    =  6;
	public static final int STS_MSSG_PGM_VBLES     =  7;
	public static final int STS_EXCESS_HALL_TRAN   =  8;
	public static final int STS_UNEQL_HALL_TRAN    =  9;
	public static final int STS_INSUFF_VBLE_MEM    = 10;
    public static final int STS_INSUFF_USER_PARM   = 11;

    /**
     * Resolves the text with a switch over the constants; any value outside 0 to 11 falls to the
     * default branch, so 12 gives "Unknown status code: 12".
     */
    public static String message(int code) {
        switch (code) {
            case STS_NORMAL:
                return "Success";
            case STS_POS_EOT_LIMIT:
                return "Positive EOT limit reached";
            case STS_NEG_EOT_LIMIT:
                return "Negative EOT limit reached";
            case STS_POS_SOFT_LIMIT:
                return "Positive soft limit reached";
            case STS_NEG_SOFT_LIMIT:
                return "Negative soft limit reached";
            case STS_EXCS_POSN_ERROR:
                return "Excess position error";
            case STS_UNKN_MOVE_TRUNC:
                return "Unidentified move truncation";
            case STS_MSSG_PGM_VBLES:
                return "Expected program variables not found";
            case STS_EXCESS_HALL_TRAN:
                return "Too many Hall transitions";
            case STS_UNEQL_HALL_TRAN:
                return "Hall transition and capture count mismatch";
            case STS_INSUFF_VBLE_MEM:
                return "Insufficient memory for requested captures";
            case STS_INSUFF_USER_PARM:
                return "Insufficient user parameters";
            default:
                return "Unknown status code: "+code;
        }
    }
}

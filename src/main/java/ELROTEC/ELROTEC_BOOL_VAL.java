/*
 * Pairs each constant with its integer code, 0 or 1, returned by swigValue().
 */
package ELROTEC;

public enum ELROTEC_BOOL_VAL {
  ELROTEC_FALSE(0),
  ELROTEC_TRUE(1);

  private final int swigValue;

  ELROTEC_BOOL_VAL(int swigValue) {
    this.swigValue = swigValue;
  }

  public final int swigValue() {
    return swigValue;
  }
}

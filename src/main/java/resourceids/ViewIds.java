package resourceids;

/**
 * Holds view id resource values.
 */
public final class ViewIds {
  /**
   * Compile-time constants are copied into the code that uses them, so changing a value requires
   * rebuilding every user.
   */
  public static final int FIRST_ID = 0x7f0a0002;
  public static final int SECOND_ID = 0x7f0a0016;
}

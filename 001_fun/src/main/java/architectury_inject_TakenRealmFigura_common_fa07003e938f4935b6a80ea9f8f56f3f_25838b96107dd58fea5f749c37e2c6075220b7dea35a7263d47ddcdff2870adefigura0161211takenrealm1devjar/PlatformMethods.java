package architectury_inject_TakenRealmFigura_common_fa07003e938f4935b6a80ea9f8f56f3f_25838b96107dd58fea5f749c37e2c6075220b7dea35a7263d47ddcdff2870adefigura0161211takenrealm1devjar;

/**
 * Generated platform class.
 */
public final class PlatformMethods {
  /**
   * Returns the current target platform ID.
   *
   * @return the target platform
   */
  public static String getCurrentTarget() {
    // Always returns this constant; nothing is looked up at runtime.
    return "neoforge";
  }
}

package es.zenravia.daga;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DEBUG_MESSAGES = false;
  public static final String APPLICATION_ID = "zenravia.es.daga";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lifevit";
  public static final int VERSION_CODE = 139;
  public static final String VERSION_NAME = "2.4.4";
}

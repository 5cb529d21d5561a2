package hu.quavozo.ontrack.ontrackmobile;

public final class BuildConfig {
  public static final String APPLICATION_ID = "hu.quavozo.ontrack.ontrackmobile";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String VERSION_NAME = "0.7.433";

  public static final int VERSION_CODE = 433;
}

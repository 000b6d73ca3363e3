package de.eldanex.auroratv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.eldanex.auroratv.firetv6.internal";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "0.3.20-firetv6-test";

  public static final boolean FIRE_TV_INTERNAL = true;
  public static final boolean PLAY_STORE = false;
  public static final String DIAGNOSTICS_ENDPOINT = "https://diagnostics-relay.example/v1/diagnostics/batches";
  public static final int FIRE_TV_MIN_SDK = 25;
}

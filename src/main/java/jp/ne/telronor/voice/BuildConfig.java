package jp.ne.telronor.voice;

// Build constants that Android's Gradle plugin would generate; this build writes them by hand.
public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
}

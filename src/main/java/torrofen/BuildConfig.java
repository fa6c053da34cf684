package torrofen;

public final class BuildConfig {
  private BuildConfig() {}
  public static final String FLAVOR_VERSION = "1.3.0-rc1";
}

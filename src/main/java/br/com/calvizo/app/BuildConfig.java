package br.com.calvizo.app;

/**
 * Build specific constants.
 *
 * <p>{@code DISTRIBUTION_CHANNEL} identifies how the current build is distributed.</p>
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "0.22.1-teste";
    public static final int VERSION_CODE = 26;
    public static final String APPLICATION_ID = "br.com.rydavo.app.teste";
    public static final String BUILD_TYPE = "debug";
    public static final String DISTRIBUTION_CHANNEL = "direct";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String PAYMENTS_BASE_URL = "";
    public static final String AUTH_BASE_URL = "";
    public static final String AUTH_PUBLIC_KEY = "";

    public static final boolean PAYMENTS_ENABLED = false;
}

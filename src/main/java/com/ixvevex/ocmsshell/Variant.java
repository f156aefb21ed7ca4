/*
 * Holds compile-time constants for one site variant: identifiers, configuration endpoints, a
 * signed bootstrap manifest with its verifying key, analytics event tokens, feature switches and a
 * User-Agent suffix.
 */
package com.ixvevex.ocmsshell;

/**
 * Per-variant configuration.
 */
public final class Variant {

    public static final String SITE_ID = "betso88";
    public static final String NAME = "B7";
    /**
     * The site identifier is written out inside each configuration URL's path, so changing SITE_ID
     * alone leaves these URLs pointing at the old site.
     */
    public static final String SUPPORT_CONFIG_URL = "https://config.example/v1/sites/betso88/support";
    /**
     * The explicit port 443 is the default for https, so the URL is equivalent without it.
     */
    public static final String FALLBACK_URL = "https://www.fallback.example:443/";

    public static final String DOMAIN_CONFIG_URL = "https://config.example/v1/sites/betso88/domain";
    public static final String PID_CONFIG_URL = "https://config.example/v1/sites/betso88/pid";

    public static final String PG_REFERENCE_UA = "";

    /** Signed bootstrap manifest and the public key used to verify it. */
    public static final String BOOTSTRAP_PID = "ATbid";
    /**
     * Any edit to this Base64 text breaks its match with the signature checked against the key
     * below.
     */
    public static final String BOOTSTRAP_MANIFEST_B64 = "T0NNU0RNRjEAAACiAAEBB2JldHNvODgAAAAAAAAAAwAAAABqlMQAAAAAAH1ku4CVQPS6SFfrUBt6ppkifhR07+v6cOdan7FpCrfHoSb0nJVA9LpIV+tQG3qmmSJ+FHTv6/pw51qfsWkKt8ehJvScAAMAAQEOd3d3LmJzODgzMy54eXoAAgIQd3d3LmJldHNvODguYXNpYQADAhN3d3cuZ2FybGljbGF0dGUuaW5rAEYwRAIgSOgegwvq0DhU4PfB/hS3fKcGdWDuzQnsya34Hnmc0QQCIGJ84zVWGGPMfbIP149QQ4V3hz2VpRRM0fTGwcVnZ6jg";
    public static final String MANIFEST_PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEsWR6WYSApjtDLJq8S10Cy+QinGKPQ/lLj6E4bWf9zcrbPLBRYkbf8Xkw5GtMBLkx596zc0+EWP4AIbe7ujj78w==";

    /** Adjust app token and event tokens. */
    public static final String ADJUST_REGISTER_TOKEN = "ADJUST_REGISTER_TOKEN";
    public static final String ADJUST_DEPOSIT_TOKEN = "ADJUST_DEPOSIT_TOKEN";
    public static final String ADJUST_FIRST_DEPOSIT_TOKEN = "ADJUST_FIRST_DEPOSIT_TOKEN";
    public static final String ADJUST_APP_TOKEN = "ADJUST_APP_TOKEN";
    /**
     * These flags are constant expressions, so javac can drop code under an if whose flag is
     * false.
     */
    public static final boolean ENABLE_DEBUG_TOOLS = false;
    public static final boolean ENABLE_PG_EXPERIMENT = false;
    public static final boolean ENABLE_UUID_BRIDGE = true;
    public static final boolean ENABLE_WEB_SURFACE_HANDLERS = true;

    public static final boolean ENABLE_ADJUST = true;

    /** Suffix for the WebView User-Agent. */
    public static final String UA_SUFFIX = " /JDBApp NativeApp/Android Hybrid v1.14.0 applicationId/com.ixvevex.ocmsshell.betso88 appScheme/atocms";
}

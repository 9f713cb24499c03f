package unnamed;

/**
 * The fallback API keys: the speech API's and the speech stream service's.
 */
public class AppConstants {
    public static final String DEFAULT_KEY = "sk_stub_c5d1a96b38e07f42";
    public static final String DEFAULT_STREAM_KEY = "sws_stub_6b9e2f4d71a03c58";
}

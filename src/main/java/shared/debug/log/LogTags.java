package shared.debug.log;

/**
 * Log tags shared by the app's classes.
 */
public class LogTags {
    public static final String TAG = "RingtoneCutter";
}

package unnamed;

/**
 * The end of an FFmpeg run.
 */
public interface CommandCallback {
    void onComplete(long executionId, int returnCode);
}

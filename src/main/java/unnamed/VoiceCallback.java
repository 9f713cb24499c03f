/*
 * Callback contract: run a voice job by key, then report success or error.
 */
package unnamed;

public interface VoiceCallback {
    VoiceResult execute(VoiceResult.VoiceResultKey key);

    void onSuccess(VoiceResult result);

    void onError(VoiceResult errorResult);
}

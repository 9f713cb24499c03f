/*
 * Builds the ApiCall objects for listing, deleting and adding voices on the speech API. Every
 * request goes through `request`, which adds the key header. Nothing is sent here; callers run
 * each returned call with `enqueue`.
 */
package unnamed;

import android.text.TextUtils;

import com.galravia.voice.AiVoiceDataResponse;
import com.galravia.voice.AiVoiceItemResponse;
import com.galravia.voice.VoiceApplication;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The speech API's voice calls (list, add from a sample, delete) with the current API key.
 */
public class ApiClient {
    private static final String BASE = "https://api.elevenlabs.io/v1/voices";
    /**
     * Created eagerly when the class loads; the client holds no state, so one instance serves
     * every screen.
     */
    private static final ApiClient instance = new ApiClient();

    public static ApiClient getInstance() {
        return instance;
    }

    public ApiCall<AiVoiceDataResponse> getVoices() {
        return new ApiCall<>(request(BASE).get().build(), AiVoiceDataResponse.class);
    }

    public ApiCall<Object> deleteVoice(String voiceId) {
        return new ApiCall<>(request(BASE + "/" + voiceId).delete().build(), Object.class);
    }

    /**
     * Sends a multipart form with a "name" field and the sample under "files", labelled as MPEG
     * audio whatever the file's real format.
     */
    public ApiCall<AiVoiceItemResponse> uploadVoice(File file, String name) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("name", name)
                .addFormDataPart("files", file.getName(), RequestBody.create(MediaType.parse("audio/mpeg"), file))
                .build();
        return new ApiCall<>(request(BASE + "/add").post(body).build(), AiVoiceItemResponse.class);
    }

    private Request.Builder request(String url) {
        VoiceApplication app = VoiceApplication.getInstance();
        // Uses the key list of the app's current key when one is set and non-empty; otherwise it
        // falls back to the built-in default key. The choice is made per request, so switching
        // keys affects the next call.
        String key = app.currentKey != null && !TextUtils.isEmpty(app.currentKey.keyList) ? app.currentKey.keyList : AppConstants.DEFAULT_KEY;
        return new Request.Builder().url(url).addHeader("xi-api-key", key);
    }
}

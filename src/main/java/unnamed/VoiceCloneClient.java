/*
 * Builds, without sending, a multipart POST that creates a cloned voice from an audio sample,
 * wrapped in an ApiCall that parses the reply as AIVoiceGetSpeechResult. The form holds the voice
 * name, the sample file and a JSON consent object that uses the name as fullName.
 */
package unnamed;

import android.text.TextUtils;

import com.galravia.voice.AIVoiceGetSpeechResult;
import com.galravia.voice.VoiceApplication;
import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The speech stream service's clone call: a named voice from a sample, with the current key as bearer token.
 */
public class VoiceCloneClient {
    private static final VoiceCloneClient instance = new VoiceCloneClient();

    public static VoiceCloneClient getInstance() {
        return instance;
    }

    public ApiCall<AIVoiceGetSpeechResult> upload(File file, String name) {
        VoiceApplication app = VoiceApplication.getInstance();
        // The default key is used both when no current key exists and when its keyList is empty.
        String key = app.currentKey != null && !TextUtils.isEmpty(app.currentKey.keyList) ? app.currentKey.keyList : AppConstants.DEFAULT_STREAM_KEY;
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("name", name)
                .addFormDataPart("sample", file.getName(), RequestBody.create(MediaType.parse("audio/mpeg"), file))
                .addFormDataPart("consent", new Gson().toJson(Map.of("fullName", name, "email", "")))
                .build();
        Request request = new Request.Builder().url("https://api.sws.speechify.com/v1/voices")
                .addHeader("Authorization", "Bearer " + key).post(body).build();
        return new ApiCall<>(request, AIVoiceGetSpeechResult.class);
    }
}

/*
 * Wraps one prepared OkHttp request and the Gson target type, and runs it without blocking the
 * caller. `enqueue` sends the request on the shared client's background thread and reads the reply
 * as text. It sorts the reply into one callback method: parsed body, network failure, key error,
 * limit error or refusal. Each callback is posted to the main looper, so a screen can touch its
 * views directly.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One request of the project's API clients; enqueue runs it and tells the callback on the main thread.
 */
public class ApiCall<T> {
    /**
     * Static, so every ApiCall shares one client and its connection pool and thread pool.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final Request request;
    private final Type type;

    public ApiCall(Request request, Type type) {
        this.request = request;
        this.type = type;
    }

    public void enqueue(ApiCallback<T> callback) {
        // Created per call so that each OkHttp callback, which arrives on a worker thread, can
        // hand its result back to the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onFailure(ApiCall.this, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into a string because it is needed twice: as JSON on
                // success and as text to match error markers otherwise.
                String text = response.body().string();
                if (response.isSuccessful()) {
                    T body = new Gson().fromJson(text, type);
                    main.post(() -> callback.onResponse(new ApiResponse<>(body)));
                } else if (text.contains("invalid_api_key") || text.contains("quota_exceeded") || response.code() == 401) {
                    main.post(() -> callback.onError(1));
                } else if (text.contains("voice_limit_reached")) {
                    main.post(() -> callback.onError(2));
                } else {
                    // Every other unsuccessful reply, such as a 500 with no known marker, ends
                    // here.
                    main.post(callback::onRefused);
                }
            }
        });
    }
}

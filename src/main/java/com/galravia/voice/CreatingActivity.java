/*
 * OkHttp runs the post on its own background thread, and each outcome returns to the UI thread
 * through runOnUiThread, because the progress dialog and the activity calls belong there. A
 * network failure and a non-2xx status both go through fail(), which closes the dialog, shows a
 * toast and finishes.
 */
package com.galravia.voice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the ArtGet2 from ArtMainActivity ("create_data") to the image service, shows progress while it renders,
 * then opens ResultActivity with the answer and finishes.
 */
public class CreatingActivity extends BaseActivity {

    /**
     * One Gson instance both serializes the request and parses the reply.
     */
    private final Gson gson = new Gson();
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArtGet2 createData = (ArtGet2) getIntent().getSerializableExtra("create_data");
        // Indeterminate and non-cancelable, so the screen stays blocked until a reply or a failure
        // arrives.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.creating_image), true);
        progressDialog.setCancelable(false);
        Request request = new Request.Builder()
                .url("https://image.example/v1/images")
                .post(RequestBody.create(MediaType.parse("application/json"), gson.toJson(createData)))
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> fail());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check; OkHttp's string() consumes it, so it
                // can be read only once.
                String body = response.body().string();
                // isSuccessful covers codes 200 to 299; any other status is treated like a network
                // failure.
                if (!response.isSuccessful()) {
                    runOnUiThread(() -> fail());
                    return;
                }
                // Parsed on the callback thread, before switching back to the UI thread to start
                // ResultActivity.
                ArtImgStatusItemResponse2 result = gson.fromJson(body, ArtImgStatusItemResponse2.class);
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Intent intent = new Intent(CreatingActivity.this, ResultActivity.class);
                    intent.putExtra("result_data", result);
                    startActivity(intent);
                    // Finishing after startActivity means Back from the result skips this progress
                    // screen.
                    finish();
                });
            }
        });
    }

    /**
     * Shared by both failure paths and always called on the UI thread.
     */
    private void fail() {
        progressDialog.dismiss();
        Toast.makeText(this, R.string.create_image_failed, Toast.LENGTH_SHORT).show();
        finish();
    }
}

/*
 * Shows a result passed in as the serializable extra "result_data": its text, and an image loaded
 * from its resultUrl with rounded corners. Either save control first checks the storage write
 * permission. When it is granted, the same URL is loaded again as a bitmap and handed to
 * saveBitmapToGallery. That method writes a JPEG into DCIM, by direct file before Android Q and
 * through MediaStore from Q on, and a toast reports the outcome. The back and cancel controls only
 * finish the activity.
 */
package com.galravia.voice;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import unnamed.ScreenUtil;
import unnamed.DensityUtil;

public class ResultActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Built lazily by getRoundedOptions and reused for every later load in this activity.
     */
    public RequestOptions roundedOptions;
    /**
     * Set once in onCreate from the intent. When the extra is absent it stays null: nothing is
     * displayed, and the save controls do nothing past the permission check.
     */
    public ArtImgStatusItemResponse2 result;

    /**
     * The type argument is not read. resultUrl is loaded again as a Bitmap instead of being read
     * from the ImageView, so the saved file is the source image without the rounded-corner
     * transform.
     */
    public final void downloadImage(int type) {
        // submit() starts the load with no view target, so the listener below is the only place
        // the bitmap is used.
        Glide.with(this).asBitmap().load(result.resultUrl).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning false leaves failure handling to Glide, and no toast is shown when the
                // download fails.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                // saveBitmapToGallery catches its own exceptions and returns whether the write
                // worked, and the toast below says which.
                final boolean saved = saveBitmapToGallery(resource);

                // A Toast must be shown from the UI thread, and the listener of a submit() request
                // is not tied to it, so the toast is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ResultActivity.this, saved ? "Saved Album" : "Save failed", Toast.LENGTH_SHORT).show();

                    }
                });

                return false;
            }
        }).submit();
    }

    /**
     * Rounded corners of 8 dp, converted to pixels only on the first call.
     */
    public final RequestOptions getRoundedOptions() {
        if (roundedOptions == null) {
            roundedOptions = RequestOptions.bitmapTransform(new RoundedCorners(DensityUtil.dpToPx(8.0F)));
        }
        return roundedOptions;
    }

    /**
     * Returns true only after the JPEG is fully written and, from Android Q on, marked as no
     * longer pending. Every caught exception ends in false.
     */
    public final boolean saveBitmapToGallery(Bitmap bitmap) {
        try {
            // The name uses whole seconds: 1234567 ms gives ai_1234.jpg. Two saves within the same
            // second therefore share a name, and before Q the second write truncates the first
            // file.
            String fileName = "ai_" + System.currentTimeMillis() / 1000 + ".jpg";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before Q the file goes straight into the public DCIM folder, which is why the
                // click handlers check WRITE_EXTERNAL_STORAGE.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), fileName);
                OutputStream os = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                os.close();
                // The file is already on disk, but the gallery only picks it up through this scan
                // broadcast.
                scanMediaFile(file);
                return true;
            } else {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                Uri uri;
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else {
                    uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
                }

                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                // IS_PENDING=1 hides the new row from other apps while its bytes are written. It
                // is cleared below only after compress returns.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                Uri insert = VoiceApplication.getInstance().getContentResolver().insert(uri, values);
                OutputStream os = null;
                try {
                    os = VoiceApplication.getInstance().getContentResolver().openOutputStream(insert);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    // The values are cleared so that the update changes only IS_PENDING.
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    VoiceApplication.getInstance().getContentResolver().update(insert, values, null, null);
                    return true;
                } catch (Exception e) {
                    // After a failed write, the half-created MediaStore row is removed so that no
                    // empty entry stays in the gallery.
                    VoiceApplication.getInstance().getContentResolver().delete(insert, null, null);
                    e.printStackTrace();
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Broadcasts through the application object, so it needs no activity. It does nothing for a
     * null or nonexistent file.
     */
    public static void scanMediaFile(File photoFile) {
        if (photoFile != null && photoFile.exists()) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri fileUri = Uri.fromFile(photoFile);
            mediaScanIntent.setData(fileUri);
            VoiceApplication.getInstance().sendBroadcast(mediaScanIntent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        // The spacer view is sized to the status bar, so the content starts below the transparent
        // bar.
        findViewById(R.id.status).getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);
        ScreenUtil.setTransparentStatusBar(this);
        ScreenUtil.setLightStatusBar(this);

        result = (ArtImgStatusItemResponse2) getIntent().getSerializableExtra("result_data");

        findViewById(R.id.fl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResultActivity.this.finish();
            }
        });
        AppCompatTextView text = findViewById(R.id.text);
        AppCompatImageView imageView = findViewById(R.id.imageView);
        if (result != null) {
            text.setText(result.text);
            Glide.with(this)
                    .load(result.resultUrl)
                    .apply(getRoundedOptions())
                    .into(imageView);
        }


        findViewById(R.id.img_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission, the request is made with code 1 and nothing is saved on
                // this tap.
                if (ContextCompat.checkSelfPermission(ResultActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ResultActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    if (result != null) {
                        downloadImage(0);
                    }
                }
            }
        });

        // Behaves exactly like the image save control, so both entry points lead to the same
        // download.
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(ResultActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ResultActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    if (result != null) {
                        downloadImage(0);
                    }
                }
            }
        });

        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResultActivity.this.finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

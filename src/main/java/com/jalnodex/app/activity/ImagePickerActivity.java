/*
 * Starts the camera or gallery once on first creation, turns the picture that comes back into a
 * Bitmap, crops and scales it according to the launching Intent's extras, and writes it as a JPEG
 * into the cache directory. onCreate launches the pick, onActivityResult reads the picture either
 * from a returned content Uri or from the "data" extra, and Fit reads the same Intent's extras to
 * shape it. The caller gets the saved file's Uri back in the "path" extra. showImagePickerOptions
 * is a separate static helper that only asks which source to use and reports the choice to a
 * listener.
 */
package com.jalnodex.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jalnodex.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gets a picture from the device's camera (image_picker_option 0) or gallery (1), crops it to the
 * asked aspect ratio, scales it down to the asked maximum size and returns its Uri as "path".
 */
public class ImagePickerActivity extends AppCompatActivity {

    /**
     * onActivityResult checks this code, so only the result of the pick started in onCreate is
     * handled.
     */
    private static final int REQUEST_PICTURE = 1;

    public interface PickerOptionListener {
        void onTakeCameraSelected();

        void onChooseGallerySelected();
    }

    /**
     * Shows a two-item list: item 0 (take picture) calls onTakeCameraSelected, and any other index
     * calls onChooseGallerySelected, matching the 0 and 1 values of image_picker_option.
     */
    public static void showImagePickerOptions(Context context, final PickerOptionListener listener) {
        CharSequence[] options = {context.getString(R.string.take_picture), context.getString(R.string.choose_gallery)};
        new AlertDialog.Builder(context)
                .setTitle(R.string.profile_image)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            listener.onTakeCameraSelected();
                        } else {
                            listener.onChooseGallerySelected();
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After re-creation the pick started earlier is still pending and its result reaches
        // onActivityResult, so launching again would open a second picker.
        if (savedInstanceState != null) {
            return;
        }
        // Without EXTRA_OUTPUT the camera hands back its picture in the result's "data" extra.
        Intent intent = getIntent().getIntExtra("image_picker_option", 0) == 0
                ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                : new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The option defaults to 0, so a caller that sets no image_picker_option gets the camera;
        // every other value opens the gallery picker.
        startActivityForResult(intent, REQUEST_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A different request code, a cancel or an empty result all end with RESULT_CANCELED and
        // no "path".
        if (requestCode != REQUEST_PICTURE || resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            Bitmap picture;
            // A gallery pick returns a content Uri to read from; a camera capture without
            // EXTRA_OUTPUT returns no Uri, only a small Bitmap in "data".
            if (data.getData() != null) {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    picture = BitmapFactory.decodeStream(in);
                }
            } else {
                picture = data.getParcelableExtra("data");
            }
            // The current millisecond in the name gives each pick its own file in the cache
            // directory.
            File file = new File(getCacheDir(), "picked-" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The picture is saved as JPEG at quality 90 after Fit. If decoding failed or
                // "data" was absent, picture is null and Fit throws NullPointerException, which
                // the catch below turns into a cancel.
                Fit(picture).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The caller gets a file Uri as a Parcelable in "path", not a string path.
            setResult(RESULT_OK, new Intent().putExtra("path", Uri.fromFile(file)));
        } catch (IOException | RuntimeException e) {
            // A picture that can't be read or saved ends the pick like a cancel.
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Crops the centre to aspect_ratio_x : aspect_ratio_Y when lock_aspect_ratio is set, then scales
     * down to fit max_width x max_height when set_bitmap_max_width_height is set.
     */
    Bitmap Fit(Bitmap picture) {
        Intent intent = getIntent();
        int width = picture.getWidth();
        int height = picture.getHeight();
        if (intent.getBooleanExtra("lock_aspect_ratio", false)) {
            int x = intent.getIntExtra("aspect_ratio_x", 1);
            int y = intent.getIntExtra("aspect_ratio_Y", 1);
            // Compares the picture's shape with x:y by cross-multiplying. A picture wider than the
            // ratio loses width, otherwise it loses height. Example: 4000x3000 at 1:1 gives 4000 >
            // 3000, so width becomes 3000.
            if (width * y > height * x) {
                width = height * x / y;
            } else {
                height = width * y / x;
            }
            // Each offset is half of the size removed, which keeps the crop centred; in the
            // 4000x3000 example the crop starts at x=500, y=0.
            picture = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
        }
        if (intent.getBooleanExtra("set_bitmap_max_width_height", false)) {
            // The scale is the smaller of the two fit factors, capped at 1 so the picture is never
            // enlarged. A missing max_width or max_height defaults to the current size, which
            // leaves that side unconstrained. Example: 3000x3000 with max 1000x800 gives
            // min(0.333, 0.267), so the result is 800x800.
            float scale = Math.min(1f, Math.min(intent.getIntExtra("max_width", width) / (float) width,
                    intent.getIntExtra("max_height", height) / (float) height));
            // Rounding can reach 0 for a very small factor, so each side is kept at least 1 pixel,
            // as createScaledBitmap requires.
            picture = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        }
        return picture;
    }
}

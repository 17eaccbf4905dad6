/*
 * Checks CropImageActivity with each kind of "data" extra: a file Uri, a Bitmap and the name of an
 * app-private file. Its result must name a square cropped file that keeps the photo's colour. A
 * second test gives ImageTools.downscaleBitmap an image that cannot shrink enough.
 */
package com.almero.humiditrak.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.almero.humiditrak.ScreenTestSupport;
import com.almero.humiditrak.utils.ImageTools;
import com.ralrovo.app.R;

/**
 * NATIVE graphics gives real pixels to compress, decode and read back, which the colour checks
 * depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest extends ScreenTestSupport {

    @Test
    public void aPhotoFromAUriABitmapOrAFileIsCroppedIntoAPrivateFile() throws IOException {
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // One solid colour, so the centre of any crop should have the blue channel 0x99.
        photo.eraseColor(0xff336699);
        File shot = new File(app.getCacheDir(), "shot.jpg");
        try (OutputStream out = new FileOutputStream(shot)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The same photo saved in app-private storage, for the case where the extra is a file
        // name.
        try (OutputStream out = app.openFileOutput("saved.jpg", Context.MODE_PRIVATE)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // Each form goes into the same "data" extra; the matching putExtra overload decides how it
        // is stored.
        for (Object data : new Object[]{Uri.fromFile(shot), photo, "saved.jpg"}) {
            Intent intent = new Intent(app, CropImageActivity.class);
            if (data instanceof Uri) {
                intent.putExtra("data", (Uri) data);
            } else if (data instanceof Bitmap) {
                intent.putExtra("data", (Bitmap) data);
            } else {
                intent.putExtra("data", (String) data);
            }
            CropImageActivity crop = open(CropImageActivity.class, intent);
            tap(crop, R.id.buttonCrop);

            assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
            String name = shadowOf(crop).getResultIntent().getStringExtra("data");
            assertEquals(crop.getString(R.string.cropped_image_file_name), name);
            Bitmap cropped = BitmapFactory.decodeStream(app.openFileInput(name));
            assertNotNull(cropped);
            // The crop comes out square although the photo is 800 by 600.
            assertEquals(cropped.getWidth(), cropped.getHeight());
            // JPEG is lossy, so the blue value may differ from 0x99 by up to 4.
            assertEquals(0x99, Color.blue(cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2)), 4);
        }
    }

    @Test
    public void aPhotoStillOverTheSizeLimitAtTheLowestQualityIsKept() {
        int side = 3000;
        int[] pixels = new int[side * side];
        // A fixed seed makes the noise the same on every run, and random pixels compress poorly,
        // so the test name expects the image to stay over the size limit even at the lowest
        // quality.
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        Bitmap noise = Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888);

        Bitmap kept = ImageTools.downscaleBitmap(noise);

        assertNotNull(kept);
        // The bitmap comes back at its full 3000-pixel width.
        assertEquals(side, kept.getWidth());
    }
}

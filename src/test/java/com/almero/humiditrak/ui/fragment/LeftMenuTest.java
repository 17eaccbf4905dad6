/*
 * Drives the instrument list's left menu through Robolectric, with the user signed in first. The
 * avatar test feeds a real JPEG through the gallery result, opens the cropping screen and hands
 * its result back to the list. It then checks that the image is set on the user and reaches the
 * cloud account. The second test pairs a sensor with a reading and switches units, checking both
 * the list row and the settings saved to the cloud. It then checks the help, contact, version and
 * licence entries, and that logging out opens the sign-in screen.
 */
package com.almero.humiditrak.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.almero.humiditrak.ListTestSupport;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.activity.CropImageActivity;
import com.almero.humiditrak.ui.activity.LoginActivity;
import com.almero.humiditrak.ui.activity.MyInstrumentActivity;
import com.almero.humiditrak.ui.activity.TextViewActivity;
import com.freshdesk.hotline.Hotline;
import com.ralrovo.app.R;

import ralrovo.SystemManager;

/**
 * Native graphics make the bitmap below hold real pixels and compress to real JPEG bytes, so the
 * cropping screen gets an image it can decode.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeftMenuTest extends ListTestSupport {

    @Test
    public void avatarFromTheGalleryIsCroppedAndUploaded() throws IOException {
        MyInstrumentActivity list = signIn();
        // A 640 by 480 JPEG in the cache directory plays the picture the user picks from the
        // gallery.
        File shot = new File(app.getCacheDir(), "shot.jpg");
        try (OutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        tap(list, R.id.ctm_cirle_image_view_avatar);
        tap(popup(), R.id.tv_choose_photo);
        // Choosing a photo must start a GET_CONTENT request, which the next line answers with the
        // file's URI as if the gallery returned it.
        Intent gallery = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(list).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        // The gallery result makes the list start the cropper; the test opens that screen with the
        // very same intent so it crops the picked file.
        Intent cropping = shadowOf(list).getNextStartedActivity();
        CropImageActivity crop = open(CropImageActivity.class, cropping);
        tap(crop, R.id.buttonCrop);
        // The cropper's result code and intent go back to the list as the answer to the cropping
        // request, which is what sets the avatar.
        shadowOf(list).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Runs the work the result posted without moving the clock on.
        idle(Duration.ZERO);

        assertNotNull(SystemManager.shared().getCloud().getUser().getImage());
        // The upload finishes asynchronously, so the test waits until the account, keyed by the
        // email plus "+ralrovo", carries an avatar link.
        await(() -> cloud.user(EMAIL + "+ralrovo").has("avatarLink"));
    }

    @Test
    public void unitsHelpContactVersionAndLogOut() {
        MyInstrumentActivity list = signIn();
        // A reading of 45% humidity and 20°C, so the paired row has a temperature to convert.
        sensor.logEnvironment(sensor.clock(), 45, 20);
        pair(list);
        // Takes the activity that pairing started off the application's queue, so it is not
        // mistaken for a screen the menu opens later.
        shadowOf(app).getNextStartedActivity();
        // Counts taken before the taps, so the checks below see exactly one request from each tap.
        int faqs = Hotline.getFaqRequests();
        int conversations = Hotline.getConversationRequests();

        tap(list, R.id.ctm_sb_units);
        idle(Duration.ZERO);
        assertFalse(AppSettings.useCelsius);
        View row = ((ListView) list.findViewById(R.id.lv_instrument_list)).getChildAt(1);
        // Switching from Celsius turns the reading's 20 into 20 × 9/5 + 32 = 68, shown with the
        // Fahrenheit sign.
        assertEquals("68\u2109", ((TextView) row.findViewById(R.id.tv_temperature)).getText().toString());
        // The setting reaches the account's stored contents as UNITS 1, and that write is
        // asynchronous, hence the wait.
        await(() -> cloud.user(EMAIL + "+ralrovo").has("contents")
                && cloud.user(EMAIL + "+ralrovo").get("contents").getAsString().contains("\"UNITS\":1"));

        tap(list, R.id.tv_help);
        tap(list, R.id.tv_contact_support);
        assertEquals(faqs + 1, Hotline.getFaqRequests());
        assertEquals(conversations + 1, Hotline.getConversationRequests());
        assertEquals("Version 1.0", ((TextView) list.findViewById(R.id.tv_version)).getText().toString());
        tap(list, R.id.tv_version);
        TextViewActivity licences = next(TextViewActivity.class);
        assertEquals("OpenSourceLicenses.txt", licences.getIntent().getStringExtra("file"));

        tap(list, R.id.tv_logout);
        next(LoginActivity.class);
        // Logging out both opens the sign-in screen and finishes the list, so Back cannot return
        // to it.
        assertTrue(list.isFinishing());
    }
}

/*
 * Shows an image passed in the launching intent's "data" extra inside a cookie-cutter crop view
 * and returns the cropped result to the caller. initData picks a branch by the runtime type of
 * that extra: a Uri (the image is also rotated to match its orientation), a file name in
 * app-private storage, or a Bitmap. Any other value, or no extras at all, only shows an alert.
 * Back and Cancel call finishActivity. Crop saves the cropped bitmap through ImageTools and sends
 * back what that call returns under the same "data" key, with RESULT_OK.
 */
package com.almero.humiditrak.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.OnClick;

import com.adamstyrc.cookiecutter.CookieCutterImageView;
import com.adamstyrc.cookiecutter.e;
import com.adamstyrc.cookiecutter.f;
import com.ralrovo.app.R;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.almero.humiditrak.utils.Common;
import com.almero.humiditrak.utils.ImageOrientationUtil;
import com.almero.humiditrak.utils.ImageTools;

import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Activity to crop image
 */
public class CropImageActivity extends BaseActivity  {

    @Bind({R.id.iv_toolbar_back})
    protected ImageView iv_toolbar_back;

    @Bind({R.id.buttonCancel})
    protected Button buttonCancel;

    @Bind({R.id.buttonCrop})
    protected Button buttonCrop;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_crop_image);
    }

    @Override
    public void initData() {
        // The crop view is looked up by id rather than bound as a field, so DoCrop has to look it
        // up again.
        CookieCutterImageView cookieCutterImageView = (CookieCutterImageView) findViewById(R.id.ivCookieCutter);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The extra is read as a plain Object so that the instanceof checks below can choose
            // how to load it.
            Object dataObject = extras.get("data");
            if(dataObject instanceof Uri) {
                try {
                    Uri imageUri = (Uri)dataObject;

                    // Reads a value from the view's params and writes it back one lower, so 3
                    // becomes 2. The Bitmap branch does the same step, and the file-name branch
                    // skips it.
                    int number = cookieCutterImageView.getParams().b();
                    cookieCutterImageView.getParams().a(number-1);

                    e.a(CropImageActivity.this);
                    Bitmap sizeScaledBitmap = e.a(CropImageActivity.this, imageUri, 500, 500);

                    //rotate bitmap to match the image orientation if needed
                    Bitmap rotatedBitmap = ImageOrientationUtil.rotateBitmap(CropImageActivity.this, sizeScaledBitmap, imageUri);

                    cookieCutterImageView.setImageBitmap(rotatedBitmap);

                } catch (Exception e) {
                    Common.showAlertDialog(this, "Error", "Cannot read image Uri");
                    f.a(true);
                    String err = e.getMessage();
                    f.a(err);
                }
            }
            else if(dataObject instanceof String) {
                String imageFileName = (String)dataObject;
                try {
                    // openFileInput reads from the app's private files directory, so the extra
                    // must be a bare file name there, not a full path. If the bytes cannot be
                    // decoded, decodeStream returns null and the view is given no image.
                    Bitmap fileBitmap = BitmapFactory.decodeStream(this.openFileInput(imageFileName));
                    cookieCutterImageView.setImageBitmap(fileBitmap);
                } catch (FileNotFoundException e) {
                    Common.showAlertDialog(this, "Error", "Cannot read image File");
                    e.printStackTrace();
                }
            }
            else if(dataObject instanceof android.graphics.Bitmap){

                int number = cookieCutterImageView.getParams().b();
                cookieCutterImageView.getParams().a(number-1);

                e.a(CropImageActivity.this);
                // This is the same object already tested as dataObject, read from the extras a
                // second time.
                Bitmap extrasBitmap = (Bitmap)extras.get("data");
                // createScaledBitmap forces exactly 500x500 whatever the aspect ratio, so a
                // 1000x500 image is squeezed to half its width.
                Bitmap sizeScaledBitmap = Bitmap.createScaledBitmap(extrasBitmap, 500, 500, true);
                cookieCutterImageView.setImageBitmap(sizeScaledBitmap);
            }
            else{
                // null reaches this branch because instanceof is false for null. Other types
                // format through Class.toString, for example "Value is of class java.lang.Integer
                // type".
                if (dataObject == null)
                    Common.showAlertDialog(this, "Extras Type:", "value was NULL");
                else
                    Common.showAlertDialog(this, "Extras Type:", String.format(Locale.getDefault(), "Value is of %s type", dataObject.getClass()));
            }

        }
        else
            Common.showAlertDialog(this, "Error", "No Image To Crop");
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void onLoadingCancelled() {

    }

    @Override
    public void loadData() {

    }

    @OnClick({R.id.iv_toolbar_back})
    protected void onBack(View v) {
        finishActivity();
    }

    @OnClick({R.id.buttonCancel})
    protected void CancelCrop(){
        finishActivity();
    }

    @OnClick({R.id.buttonCrop})
    protected void DoCrop(){
        // getCroppedBitmap takes whatever the cutter shape currently covers at the moment of the
        // tap.
        CookieCutterImageView cookieCutterImageView = (CookieCutterImageView) findViewById(R.id.ivCookieCutter);

        Intent returnIntent = new Intent();
        // Uses the same "data" key that initData reads its input from.
        returnIntent.putExtra("data",ImageTools.saveBitmapToFile(this, cookieCutterImageView.getCroppedBitmap(), true));
        setResult(RESULT_OK,returnIntent);
        // finish() closes the screen, and the result set just above reaches the caller's
        // onActivityResult.
        finish();
    }
}

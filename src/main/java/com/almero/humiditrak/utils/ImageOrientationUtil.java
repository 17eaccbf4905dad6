/*
 * Rotates a picked image's bitmap to match its EXIF orientation. rotateBitmap asks
 * getImageRotation for an angle. getImageRotation resolves the content Uri to a file path through
 * the MediaStore data column with getFilePathFromUri, then reads the orientation tag with
 * getExifRotation. Any exception along that path becomes -1, and the bitmap is then copied without
 * rotation.
 */
package com.almero.humiditrak.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class ImageOrientationUtil {
    public static int getExifRotation(File imageFile) {
        try {
            if (imageFile != null) {
                ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());

                // We only recognize a subset of orientation tag values
                switch (exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED)) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;

                    default:
                        // Mirrored orientations and a missing tag also give 0.
                        return 0;

                }
            }

        } catch (IOException e) {
            // Do nothing. If we can't get the exif info then we just won't auto rotate
        }
        // Reached for a null file or when the EXIF data cannot be read.
        return 0;
    }

    public static Bitmap rotateBitmap(Activity activity, Bitmap bitmap, Uri uri) {
        float angle = getImageRotation(activity, uri);
        Matrix mat = new Matrix();
        // a negative angle means the rotation could not be determined
        if(angle > 0f) {
            mat.postRotate(angle);
        }
        // The whole bitmap passes through the matrix, so width and height swap for 90 and 270
        // degrees.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
    }

    public static int getImageRotation(Activity activity, Uri uri) {
        int rotation = -1;
        try {
            // A null path makes new File throw, and a missing cursor row makes getFilePathFromUri
            // throw; both land in the catch and yield -1.
            String realPath = getFilePathFromUri(activity, uri);
            int rotationAngle = getExifRotation(new File(realPath));
            rotation = rotationAngle;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;
    }

    public static String getFilePathFromUri(Context c, Uri uri) {
        String cursorString = "";
        if (DocumentsContract.isDocumentUri(c, uri)) {
            String wholeID = DocumentsContract.getDocumentId(uri);
            String [] projection = { MediaStore.Images.Media.DATA };
            // A document id such as "image:42" gives "42", which is then looked up by _ID in the
            // external images table; an id without a colon throws ArrayIndexOutOfBoundsException.
            String id = wholeID.split(":")[1];
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = c.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, sel, new String[]{id}, null);

            int columnIndex = cursor.getColumnIndex(projection[0]);

            // When no row matches, the result stays empty rather than causing a failure.
            if (cursor.moveToFirst()) cursorString = cursor.getString(columnIndex);
            cursor.close();
        } else {

            String filePath = "";
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Other Uris are queried directly for the data column.
            Cursor cursor = c.getContentResolver().query(uri, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            filePath = cursor.getString(columnIndex);
            cursorString = filePath;
        }
        return cursorString;
    }
}

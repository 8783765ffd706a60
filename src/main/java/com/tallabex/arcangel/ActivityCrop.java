package com.tallabex.arcangel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Crops the photo taken for the profile to a square from its centre, at most
 * PROFILE_SIZE pixels on a side, writes it to getFilesDir()/profile.jpg and
 * uploads it as the profile picture. It shows no screen of its own and
 * finishes at once.
 */
public class ActivityCrop extends ActionBarActivity {

    /**
     * The upload reads this file name under getFilesDir() (ProfileManager.uploadProfileFile).
     */
    private static final String PROFILE_FILE_NAME = "profile.jpg";
    private static final int PROFILE_SIZE = 512;

    /**
     * Sticky message naming the photo to crop, posted before this activity starts.
     */
    public static class MessageImageToCrop {
        public String mPath;
        public int mSnowflake;
        public MessageImageToCrop(String path, int snowflake) {
            mPath = path;
            mSnowflake = snowflake;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus bus = EventBus.getDefault();
        MessageImageToCrop msg = bus.getStickyEvent(MessageImageToCrop.class);
        if (msg != null) {
            bus.removeStickyEvent(msg);
            if (msg.mPath != null && cropToProfileFile(msg.mPath)) {
                ((ArcAngel) getApplication()).mProfileManager.uploadProfileFile();
            }
        }
        finish();
    }

    /**
     * Writes the centre square of the image, scaled down to PROFILE_SIZE, as JPEG.
     * @param path The image file to crop.
     * @return false when the image can't be read or the file can't be written.
     */
    private boolean cropToProfileFile(String path) {
        // Bounds first, so a large camera photo is decoded subsampled.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (shortSide / (options.inSampleSize * 2) >= PROFILE_SIZE) {
            options.inSampleSize *= 2;
        }

        Bitmap image = BitmapFactory.decodeFile(path, options);
        if (image == null) {
            Timber.e("cannot read image " + path);
            return false;
        }

        int side = Math.min(image.getWidth(), image.getHeight());
        Bitmap cropped = Bitmap.createBitmap(image,
                (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
        if (side > PROFILE_SIZE) {
            cropped = Bitmap.createScaledBitmap(cropped, PROFILE_SIZE, PROFILE_SIZE, true);
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(getFilesDir(), PROFILE_FILE_NAME));
            return cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException ex) {
            Timber.e(ex.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Timber.e(ex.getMessage());
                }
            }
        }
    }
}

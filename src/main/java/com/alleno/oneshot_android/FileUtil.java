package com.alleno.oneshot_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the gallery folder, where screenshots, crops and recordings are saved.
 */
public class FileUtil {

    /**
     * Pictures/oneshot of public external storage, made if missing.
     */
    public static File getGalleryFolderPath(Context context) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "oneshot");
        folder.mkdirs();
        return folder;
    }

    /**
     * Reads only the image's bounds, not its pixels.
     */
    public static Size getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Size(options.outWidth, options.outHeight);
    }

    public static void saveBitmapJPEG(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteFile(Context context, String path) {
        new File(path).delete();
    }
}

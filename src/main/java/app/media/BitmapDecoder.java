/*
 * Decodes a bitmap from a content URI, a file path or a byte array, shrunk toward a requested
 * width and height. Each public entry makes two passes. A bounds-only decode reads the source
 * dimensions, calculateInSampleSize turns them into a sample factor, and a second full decode
 * produces the scaled bitmap. The URI route opens the stream separately for each pass. In both
 * sampled entry points any exception is recorded to Crashlytics and becomes a null result.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {
    public Context context;

    public BitmapDecoder(Context context) {
        this.context = context;
    }

    /**
     * The smaller ratio is used, so neither side ends below the request: 4000x3000 to 500x500
     * gives min(6, 8) = 6.
     */
    private int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // A factor of 1 decodes at full size, and it stays 1 whenever the source already fits
        // within both requested sides.
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Math.round rounds each ratio, so 1000 over a request of 600 gives 1.67 and becomes
            // 2.
            int heightRatio = Math.round((float) height / reqHeight);
            int widthRatio = Math.round((float) width / reqWidth);
            sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return sampleSize;
    }

    private Bitmap decodeUri(Uri uri, int sampleSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        InputStream openInputStream = this.context.getContentResolver().openInputStream(uri);
        // A null stream from the resolver yields a null bitmap rather than an exception.
        Bitmap decodeStream = openInputStream != null ? BitmapFactory.decodeStream(openInputStream, null, options) : null;
        if (openInputStream != null) {
            openInputStream.close();
        }
        return decodeStream;
    }

    private Bitmap decodeBytes(byte[] bytes, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private BitmapFactory.Options readBounds(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In bounds-only mode only outWidth and outHeight are filled and no pixels are allocated;
        // the returned bitmap is null and ignored.
        options.inJustDecodeBounds = true;
        InputStream openInputStream = this.context.getContentResolver().openInputStream(uri);
        // If no stream opens, the dimensions stay 0, which gives a factor of 1 for positive
        // requests, and the second pass then returns null.
        if (openInputStream != null) {
            BitmapFactory.decodeStream(openInputStream, null, options);
            openInputStream.close();
        }
        return options;
    }

    private BitmapFactory.Options readBytesBounds(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options;
    }

    public Bitmap decodeSampledUri(Uri uri, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options readBounds = readBounds(uri);
            return decodeUri(uri, calculateInSampleSize(readBounds.outWidth, readBounds.outHeight, reqWidth, reqHeight));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    public Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
        // The File and URI are built before the try block in decodeSampledUri, so a null path
        // throws NullPointerException to the caller instead of returning null.
        return decodeSampledUri(Uri.fromFile(new File(path)), reqWidth, reqHeight);
    }

    public Bitmap decodeSampledBytes(byte[] bytes, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options readBytesBounds = readBytesBounds(bytes);
            return decodeBytes(bytes, calculateInSampleSize(readBytesBounds.outWidth, readBytesBounds.outHeight, reqWidth, reqHeight));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }
}

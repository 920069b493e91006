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
     * Arguments are width, height, requested width, requested height. The smaller ratio is used,
     * so neither side ends below the request: 4000x3000 to 500x500 gives min(6, 8) = 6.
     */
    private int calculateInSampleSize(int i, int i10, int i11, int i12) {
        int i13 = 1;
        // Images already within the requested size stay at sample size 1.
        if (i10 > i12 || i > i11) {
            int round = Math.round((float) i10 / i12);
            int round2 = Math.round((float) i / i11);
            i13 = round < round2 ? round : round2;
        }
        return i13;
    }

    private Bitmap decodeUri(Uri uri, int i) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = i;
        InputStream openInputStream = this.context.getContentResolver().openInputStream(uri);
        // A null stream yields a null bitmap rather than an exception.
        Bitmap decodeStream = openInputStream != null ? BitmapFactory.decodeStream(openInputStream, null, options) : null;
        if (openInputStream != null) {
            openInputStream.close();
        }
        return decodeStream;
    }

    private Bitmap decodeBytes(byte[] bArr, int i) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = i;
        return BitmapFactory.decodeByteArray(bArr, 0, bArr.length, options);
    }

    /**
     * Bounds-only pass: fills outWidth and outHeight without allocating pixels.
     */
    private BitmapFactory.Options readBounds(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream openInputStream = this.context.getContentResolver().openInputStream(uri);
        // When the stream cannot be opened, outWidth and outHeight are left at their defaults.
        if (openInputStream != null) {
            BitmapFactory.decodeStream(openInputStream, null, options);
            openInputStream.close();
        }
        return options;
    }

    private BitmapFactory.Options readBytesBounds(byte[] bArr) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bArr, 0, bArr.length, options);
        return options;
    }

    /**
     * Two passes over the same uri: one reads the size, the second decodes at the computed sample
     * size. Any failure is recorded and null is returned.
     */
    public Bitmap decodeSampledUri(Uri uri, int i, int i10) {
        try {
            BitmapFactory.Options readBounds = readBounds(uri);
            return decodeUri(uri, calculateInSampleSize(readBounds.outWidth, readBounds.outHeight, i, i10));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    public Bitmap decodeFile(String str, int i, int i10) {
        return decodeSampledUri(Uri.fromFile(new File(str)), i, i10);
    }

    public Bitmap decodeSampledBytes(byte[] bArr, int i, int i10) {
        try {
            BitmapFactory.Options readBytesBounds = readBytesBounds(bArr);
            return decodeBytes(bArr, calculateInSampleSize(readBytesBounds.outWidth, readBytesBounds.outHeight, i, i10));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }
}

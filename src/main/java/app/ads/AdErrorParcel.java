package app.ads;

import com.google.android.gms.ads.LoadAdError;

/**
 * An ad load error as it arrives: a code and a message.
 */
public class AdErrorParcel {
    public final int code;
    public final String message;

    public AdErrorParcel(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public LoadAdError toError() {
        return new LoadAdError(code, message);
    }
}

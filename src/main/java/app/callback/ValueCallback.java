package app.callback;

import com.google.android.gms.ads.LoadAdError;

/**
 * Receives a loaded value, or the error that stopped the load.
 */
public interface ValueCallback {
    void onSuccess(Object value);

    void onFailure(LoadAdError error);
}

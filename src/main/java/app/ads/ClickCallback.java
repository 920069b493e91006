package app.ads;

import app.callback.ValueCallback;

/**
 * Forwards an ad load result to a ValueCallback; either outcome is dropped when no callback was
 * given.
 */
public final class ClickCallback extends AdLoadCallbackStub {
    private final ValueCallback callback;
    private final Object value;

    public ClickCallback(ValueCallback valueCallback, Object obj) {
        this.callback = valueCallback;
        this.value = obj;
    }

    @Override // app.ads.AdLoadCallbackStub
    public final void onLoadFailed(AdErrorParcel errorParcel) {
        ValueCallback valueCallback = this.callback;
        if (valueCallback != null) {
            valueCallback.onFailure(errorParcel.toError());
        }
    }

    @Override // app.ads.AdLoadCallbackStub
    public final void onLoaded() {
        ValueCallback valueCallback = this.callback;
        if (valueCallback == null) {
            return;
        }
        Object obj = this.value;
        // A null value means success is never reported, and failure is not reported either.
        if (obj != null) {
            valueCallback.onSuccess(obj);
        }
    }
}

/*
 * Adapts ad load outcomes to a ValueCallback. A failure converts the error parcel and calls
 * onFailure, and a load calls onSuccess with the value fixed at construction. A null callback
 * makes both outcomes do nothing.
 */
package app.ads;

import app.callback.ValueCallback;

public final class ClickCallback extends AdLoadCallbackStub {
    private final ValueCallback callback;
    private final Object value;

    public ClickCallback(ValueCallback callback, Object value) {
        this.callback = callback;
        this.value = value;
    }

    @Override // app.ads.AdLoadCallbackStub
    public final void onLoadFailed(AdErrorParcel errorParcel) {
        if (this.callback != null) {
            this.callback.onFailure(errorParcel.toError());
        }
    }

    @Override // app.ads.AdLoadCallbackStub
    public final void onLoaded() {
        if (this.callback == null) {
            return;
        }
        // A null value means success is never reported.
        if (this.value != null) {
            this.callback.onSuccess(this.value);
        }
    }
}

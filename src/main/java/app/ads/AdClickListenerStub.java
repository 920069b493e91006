/*
 * Handles incoming transaction code 1 by calling onAdClicked and writing a no-exception reply;
 * subclasses supply onAdClicked, and any other code returns false as unhandled.
 */
package app.ads;

import android.os.Parcel;

import com.google.android.gms.internal.ads.xc;

public abstract class AdClickListenerStub extends xc implements AdClickListener {
    public AdClickListenerStub() {
        super("com.google.android.gms.ads.internal.client.IAdClickListener");
    }

    @Override // com.google.android.gms.internal.ads.xc
    protected final boolean I5(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            onAdClicked();
            reply.writeNoException();
            return true;
        }
        return false;
    }
}

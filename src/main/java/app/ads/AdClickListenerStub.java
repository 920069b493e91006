package app.ads;

import android.os.Parcel;

import com.google.android.gms.internal.ads.xc;

/**
 * Binder stub; only transaction code 1 is handled, and it maps to onAdClicked.
 */
public abstract class AdClickListenerStub extends xc implements AdClickListener {
    public AdClickListenerStub() {
        super("com.google.android.gms.ads.internal.client.IAdClickListener");
    }

    @Override // com.google.android.gms.internal.ads.xc
    protected final boolean I5(int i, Parcel parcel, Parcel parcel2, int i2) {
        if (i == 1) {
            onAdClicked();
            parcel2.writeNoException();
            return true;
        }
        // Returning false leaves unknown transaction codes unhandled.
        return false;
    }
}

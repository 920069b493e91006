package app.ads;

/**
 * Receives the outcome of an ad load.
 */
public abstract class AdLoadCallbackStub {
    public abstract void onLoadFailed(AdErrorParcel errorParcel);

    public abstract void onLoaded();
}

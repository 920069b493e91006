/*
 * Checks two links from the ads library to app callbacks: an AdClickListenerStub binder whose
 * transaction code 1 reaches onAdClicked, and ClickCallback, which hands load results on to a
 * ValueCallback. The first test drives the stub through transact with empty parcels; the second
 * feeds five load outcomes and counts what arrives.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import app.callback.ValueCallback;

import com.google.android.gms.ads.LoadAdError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 13: the ads library's callbacks reach the app's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class AdCallbacksTest {
    @Test
    public void onlyTransactionOneReachesOnAdClicked() throws Exception {
        // A one-element array so the anonymous class can change the count.
        int[] clicks = {0};
        AdClickListenerStub stub = new AdClickListenerStub() {
            @Override
            public void onAdClicked() {
                clicks[0]++;
            }
        };
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        assertTrue(stub.transact(1, data, reply, 0));
        assertEquals(1, clicks[0]);
        // Rewinding and reading the reply checks that the stub wrote a no-exception header;
        // readException throws if an exception was written.
        reply.setDataPosition(0);
        reply.readException();
        // Code 2 isn't handled: transact returns false and the count stays at 1.
        assertFalse(stub.transact(2, data, Parcel.obtain(), 0));
        assertEquals(1, clicks[0]);
    }

    @Test
    public void loadResultsReachTheValueCallback() {
        List<Object> results = new ArrayList<>();
        ValueCallback callback = new ValueCallback() {
            @Override
            public void onSuccess(Object value) {
                results.add(value);
            }

            @Override
            public void onFailure(LoadAdError error) {
                results.add(error);
            }
        };
        // Of the five calls only two reach results: a load with value "ad" delivers "ad", and the
        // failure with a callback delivers its error; a null value or a null callback adds
        // nothing.
        new ClickCallback(callback, "ad").onLoaded();
        new ClickCallback(callback, null).onLoaded();
        new ClickCallback(callback, "ad").onLoadFailed(new AdErrorParcel(3, "no fill"));
        new ClickCallback(null, "ad").onLoaded();
        new ClickCallback(null, "ad").onLoadFailed(new AdErrorParcel(3, "no fill"));
        assertEquals(2, results.size());
        assertEquals("ad", results.get(0));
        // LoadAdError's string form carries the message.
        assertTrue(results.get(1).toString().contains("no fill"));
    }
}

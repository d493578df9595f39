/*
 * Wraps a billing SkuDetails so it can travel in a Parcel. writeToParcel stores only the details'
 * original JSON string, and the Parcel constructor, reached through CREATOR, rebuilds SkuDetails
 * from that string.
 */
package app.geo;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

public class SkuDetailsHolder implements Parcelable {
    public static final Parcelable.Creator<SkuDetailsHolder> CREATOR = new Parcelable.Creator<SkuDetailsHolder>() {
        @Override
        public SkuDetailsHolder createFromParcel(Parcel source) {
            return new SkuDetailsHolder(source);
        }

        @Override
        public SkuDetailsHolder[] newArray(int size) {
            return new SkuDetailsHolder[size];
        }
    };
    private final SkuDetails skuDetails;

    public SkuDetailsHolder(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    protected SkuDetailsHolder(Parcel in) {
        try {
            // A JSON parse failure is rethrown unchecked because createFromParcel cannot declare
            // JSONException.
            this.skuDetails = new SkuDetails(in.readString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(skuDetails.getOriginalJson());
    }
}

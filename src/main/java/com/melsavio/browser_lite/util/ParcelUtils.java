package com.melsavio.browser_lite.util;

import android.os.Bundle;
import android.os.Parcel;

public class ParcelUtils {

    /**
     * The bytes of a Bundle written as Bundle.CREATOR reads it back.
     */
    public static byte[] marshall(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        try {
            bundle.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * A Parcel holding the bytes, positioned at their start.
     */
    public static Parcel unmarshall(byte[] data) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        return parcel;
    }
}

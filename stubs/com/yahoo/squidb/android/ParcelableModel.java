// Stand-in for SquiDB's ParcelableModel interface (SquiDB is not served by a package registry).
package com.yahoo.squidb.android;

import android.os.Parcel;
import android.os.Parcelable;

public interface ParcelableModel extends Parcelable {

    void readFromParcel(Parcel parcel);
}

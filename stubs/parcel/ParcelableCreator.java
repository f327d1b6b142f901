// Stand-in for SquiDB's ParcelableCreator (SquiDB is not served by a package registry).
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.yahoo.squidb.android.ParcelableModel;

import java.lang.reflect.Array;

public class ParcelableCreator<T extends ParcelableModel> implements Parcelable.Creator<T> {

    private final Class<T> modelClass;

    public ParcelableCreator(final Class<T> modelClass) {
        this.modelClass = modelClass;
    }

    @Override
    public T createFromParcel(final Parcel source) {
        try {
            final T model = modelClass.getConstructor().newInstance();
            model.readFromParcel(source);
            return model;
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T[] newArray(final int size) {
        return (T[]) Array.newInstance(modelClass, size);
    }
}

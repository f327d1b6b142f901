// Stand-in for SquiDB's typed cursor (SquiDB is not served by a package registry): a cursor
// over rows of the table of model class T.
package model;

import android.database.Cursor;
import android.database.CursorWrapper;

public class ModelValues<T> extends CursorWrapper {

    public final Class<T> modelClass;

    public ModelValues(final Cursor cursor, final Class<T> modelClass) {
        super(cursor);
        this.modelClass = modelClass;
    }
}

// Stand-in for SquiDB's TableModel (SquiDB is not served by a package registry): a row of a
// table, its saved values and its pending changes.
package model;

import android.database.Cursor;

import sql.Property;
import sql.Property.LongProperty;

public abstract class TableModel {

    protected ValuesStorage values, setValues;

    public abstract ValuesStorage newValuesStorage();

    public abstract ValuesStorage getDefaultValues();

    public abstract LongProperty getIdProperty();

    public <T> T get(final Property<T> property) {
        final String name = property.getName();
        if (setValues != null && setValues.containsKey(name)) return property.cast(setValues.get(name));
        if (values != null && values.containsKey(name)) return property.cast(values.get(name));
        final ValuesStorage defaults = getDefaultValues();
        if (defaults != null && defaults.containsKey(name)) return property.cast(defaults.get(name));
        // Gives null for a column that was never read, set or given a default, where SquiDB's
        // model throws an UnsupportedOperationException.
        return null;
    }

    public <T> void set(final Property<T> property, final T value) {
        if (setValues == null) setValues = newValuesStorage();
        setValues.put(property.getName(), value, true);
    }

    public long getId() {
        final Long id = get(getIdProperty());
        return id == null ? 0 : id;
    }

    public TableModel setId(final long id) {
        if (values == null) values = newValuesStorage();
        values.put(getIdProperty().getName(), id);
        return this;
    }

    public TableModel cloneModel() {
        try {
            final TableModel copy = getClass().getConstructor().newInstance();
            if (values != null) {
                copy.values = newValuesStorage();
                copy.values.putAll(values);
            }
            if (setValues != null) {
                copy.setValues = newValuesStorage();
                copy.setValues.putAll(setValues);
            }
            return copy;
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void readFrom(final ModelValues<?> row) {
        values = newValuesStorage();
        setValues = null;
        for (int i = 0; i < row.getColumnCount(); i++) {
            final String name = row.getColumnName(i);
            switch (row.getType(i)) {
                case Cursor.FIELD_TYPE_NULL: values.putNull(name); break;
                case Cursor.FIELD_TYPE_INTEGER: values.put(name, row.getLong(i)); break;
                case Cursor.FIELD_TYPE_FLOAT: values.put(name, row.getDouble(i)); break;
                case Cursor.FIELD_TYPE_BLOB: values.put(name, row.getBlob(i)); break;
                default: values.put(name, row.getString(i));
            }
        }
    }

    public ValuesStorage getSetValues() {
        return setValues;
    }

    public void markSaved() {
        if (setValues == null) return;
        if (values == null) values = newValuesStorage();
        values.putAll(setValues);
        setValues = null;
    }
}

// Stand-in for SquiDB's SquidDatabase (SquiDB is not served by a package registry): the data
// access object over Android's SQLite, with every value bound as an argument.
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.yahoo.squidb.android.ContentValuesStorage;

import java.util.HashMap;
import java.util.Map;

import model.ModelValues;
import model.TableModel;
import model.ValuesStorage;
import sql.Criterion;
import sql.Property;
import sql.Query;
import sql.TableDefinition;

public class SquidDatabase {

    private final Map<Class<?>, TableDefinition> tables = new HashMap<>();
    private final SQLiteOpenHelper helper;

    public SquidDatabase(final Context context, final String name, final int version, final TableDefinition... tableDefinitions) {
        for (final TableDefinition table : tableDefinitions) {
            tables.put(table.getModelClass(), table);
        }
        helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                for (final TableDefinition table : tableDefinitions) {
                    db.execSQL(table.createTableSql());
                }
            }

            // The body is empty, so a new version number leaves the existing schema as it was;
            // SquiDB's database hands an upgrade to its own abstract onUpgrade for the subclass to
            // carry out.
            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            }
        };
    }

    public void close() {
        helper.close();
    }

    public <T extends TableModel> T queryFirst(final Class<T> modelClass, final Criterion where, final Property<?>... columns) {
        return fetchFirst(modelClass, query(modelClass, new Query(columns).where(where).limit(1)));
    }

    public <T> ModelValues<T> query(final Class<T> modelClass, final Query query) {
        if (query.table == null) query.from(tables.get(modelClass));
        final Cursor cursor = helper.getReadableDatabase().rawQuery(query.toSql(), query.args());
        return new ModelValues<>(cursor, modelClass);
    }

    public <T> T fetchFirst(final Class<T> modelClass, final ModelValues<T> rows) {
        try {
            if (!rows.moveToFirst()) return null;
            final T model = modelClass.getConstructor().newInstance();
            ((TableModel) model).readFrom(rows);
            return model;
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            rows.close();
        }
    }

    public int count(final Class<?> modelClass, final Criterion where) {
        final TableDefinition table = tables.get(modelClass);
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table.getName()
                + (where == null ? "" : " WHERE " + where.sql), where == null ? null : where.args.toArray(new String[0]))) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public boolean save(final TableModel model) {
        final TableDefinition table = tables.get(model.getClass());
        final ValuesStorage pending = model.getSetValues();
        final ContentValuesStorage storage = new ContentValuesStorage();
        if (pending != null) storage.putAll(pending);
        final ContentValues values = storage.values;
        final String idColumn = table.getIdProperty().getName();
        values.remove(idColumn);
        final SQLiteDatabase db = helper.getWritableDatabase();
        final long id = model.getId();
        if (id > 0) {
            if (values.size() > 0 && db.update(table.getName(), values, idColumn + " = ?", new String[]{String.valueOf(id)}) <= 0)
                return false;
        } else {
            final long rowId = db.insert(table.getName(), table.getProperties()[1].getName(), values);
            if (rowId == -1) return false;
            model.setId(rowId);
        }
        model.markSaved();
        return true;
    }
}

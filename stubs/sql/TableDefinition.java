// Stand-in for SquiDB's Table (SquiDB is not served by a package registry): a table, its model
// class and its columns.
package sql;

import model.TableModel;

import sql.Property.LongProperty;

public class TableDefinition {

    private final Class<? extends TableModel> modelClass;
    // Kept, not copied: the models fill the array after handing it over.
    private final Property<?>[] columns;
    private final String name;
    private LongProperty idProperty;

    /**
     * The constraint argument is ignored, so createTableSql writes no table-level constraint,
     * whereas SquiDB's Table appends it to its CREATE TABLE statement.
     */
    public TableDefinition(final Class<? extends TableModel> modelClass, final Property<?>[] columns, final String name, final String constraint) {
        this.modelClass = modelClass;
        this.columns = columns;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setIdProperty(final LongProperty idProperty) {
        this.idProperty = idProperty;
    }

    public LongProperty getIdProperty() {
        return idProperty;
    }

    public Class<? extends TableModel> getModelClass() {
        return modelClass;
    }

    public Property<?>[] getProperties() {
        return columns;
    }

    public String createTableSql() {
        final StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) sql.append(", ");
            sql.append(columns[i].getName()).append(' ').append(columns[i].sqlType());
            if (columns[i].constraints != null) sql.append(' ').append(columns[i].constraints);
        }
        return sql.append(")").toString();
    }
}

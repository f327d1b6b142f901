// Stand-in for SquiDB's Query (SquiDB is not served by a package registry): a SELECT with bound
// arguments.
package sql;

public class Query {

    public final Property<?>[] columns;
    public TableDefinition table;
    public Criterion where;
    private Property<?> orderColumn;
    private boolean descending;
    private int limit = -1;

    public Query(final Property<?>... columns) {
        this.columns = columns;
    }

    public Query from(final TableDefinition table) {
        this.table = table;
        return this;
    }

    public Query where(final Criterion where) {
        this.where = where;
        return this;
    }

    public Query limit(final int limit) {
        this.limit = limit;
        return this;
    }

    public Query orderBy(final Property<?> column, final boolean descending) {
        this.orderColumn = column;
        this.descending = descending;
        return this;
    }

    public String toSql() {
        final StringBuilder sql = new StringBuilder("SELECT ");
        if (columns == null || columns.length == 0) {
            sql.append('*');
        } else {
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) sql.append(", ");
                sql.append(columns[i].getName());
            }
        }
        sql.append(" FROM ").append(table.getName());
        if (where != null) sql.append(" WHERE ").append(where.sql);
        if (orderColumn != null) sql.append(" ORDER BY ").append(orderColumn.getName()).append(descending ? " DESC" : " ASC");
        if (limit >= 0) sql.append(" LIMIT ").append(limit);
        return sql.toString();
    }

    public String[] args() {
        return where == null ? new String[0] : where.args.toArray(new String[0]);
    }
}

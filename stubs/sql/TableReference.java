// Stand-in for SquiDB's table reference (SquiDB is not served by a package registry): names the
// table a property belongs to.
package sql;

public class TableReference {

    public final Class<?> modelClass;
    public final String tableName;

    public TableReference(final Class<?> modelClass, final String tableName) {
        this.modelClass = modelClass;
        this.tableName = tableName;
    }
}

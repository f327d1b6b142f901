// Stand-in for SquiDB's Criterion (SquiDB is not served by a package registry): a WHERE clause
// with its bound arguments.
package sql;

import java.util.ArrayList;
import java.util.List;

public class Criterion {

    public final String sql;
    public final List<String> args = new ArrayList<>();

    public Criterion(final String sql, final Object... args) {
        this.sql = sql;
        for (final Object arg : args) {
            this.args.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg));
        }
    }

    public Criterion and(final Criterion other) {
        final Criterion both = new Criterion("(" + sql + ") AND (" + other.sql + ")");
        both.args.addAll(args);
        both.args.addAll(other.args);
        return both;
    }

    public Criterion or(final Criterion other) {
        final Criterion either = new Criterion("(" + sql + ") OR (" + other.sql + ")");
        either.args.addAll(args);
        either.args.addAll(other.args);
        return either;
    }
}

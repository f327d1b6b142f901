// Stand-in for SquiDB's Property (SquiDB is not served by a package registry): a typed column.
package sql;

public abstract class Property<T> {

    public final TableReference owner;
    public final String name;
    public final String constraints;

    protected Property(final TableReference owner, final String name, final String constraints) {
        this.owner = owner;
        this.name = name;
        this.constraints = constraints;
    }

    public String getName() {
        return name;
    }

    public Criterion eq(final T value) {
        return value == null ? new Criterion(name + " IS NULL") : new Criterion(name + " = ?", value);
    }

    public abstract T cast(Object raw);

    public String sqlType() {
        return "INTEGER";
    }

    public static class StringProperty extends Property<String> {
        public StringProperty(final TableReference owner, final String name, final String constraints) {
            super(owner, name, constraints);
        }

        @Override
        public String cast(final Object raw) {
            return raw == null ? null : String.valueOf(raw);
        }

        @Override
        public String sqlType() {
            return "TEXT";
        }
    }

    public static class LongProperty extends Property<Long> {
        public LongProperty(final TableReference owner, final String name, final String constraints) {
            super(owner, name, constraints);
        }

        @Override
        public Long cast(final Object raw) {
            return raw == null ? null : raw instanceof Number ? ((Number) raw).longValue() : Long.valueOf(raw.toString());
        }
    }

    public static class IntegerProperty extends Property<Integer> {
        public IntegerProperty(final TableReference owner, final String name, final String constraints) {
            super(owner, name, constraints);
        }

        @Override
        public Integer cast(final Object raw) {
            return raw == null ? null : raw instanceof Number ? ((Number) raw).intValue() : Integer.valueOf(raw.toString());
        }
    }

    public static class BooleanProperty extends Property<Boolean> {
        public BooleanProperty(final TableReference owner, final String name, final String constraints) {
            super(owner, name, constraints);
        }

        @Override
        public Boolean cast(final Object raw) {
            if (raw == null || raw instanceof Boolean) return (Boolean) raw;
            return raw instanceof Number ? ((Number) raw).longValue() != 0 : "1".equals(raw) || "true".equals(raw);
        }
    }
}

/*
 * Pairs SQL text with positional arguments and binds them by Java type to any SqlBindings when
 * bindTo is called.
 */
package app.sqlite;

public final class SimpleSqlQuery implements SqlQuery {
    private final String sql;
    /**
     * Kept as passed, not copied, so later changes to the array show up at bind time; null means
     * no arguments.
     */
    private final Object[] bindArgs;

    public SimpleSqlQuery(String sql, Object[] args) {
        this.sql = sql;
        this.bindArgs = args;
    }

    /**
     * Maps each Java type to one binding call: Float and Double go to bindDouble; Long, Integer,
     * Short and Byte go to bindLong; byte[] goes to bindBlob; any other type throws. For {"a", 5,
     * null} the calls are bindString(1, "a"), bindLong(2, 5) and bindNull(3).
     */
    private static void bindArgument(SqlBindings bindings, int index, Object arg) {
        if (arg == null) {
            bindings.bindNull(index);
        } else if (arg instanceof byte[]) {
            bindings.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            bindings.bindDouble(index, (float) arg);
        } else if (arg instanceof Double) {
            bindings.bindDouble(index, (double) arg);
        } else if (arg instanceof Long) {
            bindings.bindLong(index, (long) arg);
        } else if (arg instanceof Integer) {
            bindings.bindLong(index, (int) arg);
        } else if (arg instanceof Short) {
            bindings.bindLong(index, (short) arg);
        } else if (arg instanceof Byte) {
            bindings.bindLong(index, (byte) arg);
        } else if (arg instanceof String) {
            bindings.bindString(index, (String) arg);
        } else if (arg instanceof Boolean) {
            // Booleans are bound as 1 or 0.
            bindings.bindLong(index, (boolean) arg ? 1 : 0);
        } else {
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index
                    + " Supported types: null, byte[], float, double, long, int, short, byte,"
                    + " string");
        }
    }

    /**
     * Argument i goes to 1-based index i + 1, matching SQLite's parameter numbering; a null array
     * binds nothing.
     */
    public static void bind(SqlBindings bindings, Object[] bindArgs) {
        if (bindArgs == null) {
            return;
        }
        final int count = bindArgs.length;
        for (int i = 0; i < count; i++) {
            final Object arg = bindArgs[i];
            bindArgument(bindings, i + 1, arg);
        }
    }

    public SimpleSqlQuery(String sql) {
        this(sql, null);
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bindTo(SqlBindings bindings) {
        bind(bindings, bindArgs);
    }
}

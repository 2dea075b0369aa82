package app.sqlite;

/**
 * A SQL query that binds its own arguments.
 */
public interface SqlQuery {
    /**
     * The SQL query. This query can have placeholders(?) for bind arguments. See #bindTo
     */
    String getSql();

    /**
     * Callback to bind the query parameters to the compiled statement.
     *
     * @param statement The compiled statement
     */
    void bindTo(SqlBindings statement);
}

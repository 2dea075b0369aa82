package app.sqlite;

/**
 * Represents an sqlite statement that can be executed.
 */
public interface SqlStatement extends SqlBindings {

    /**
     * Execute this SQL statement and return the ID of the row inserted due to this call.
     *
     * @return the row ID of the last row inserted
     */
    long executeInsert();

    /**
     * Execute this SQL statement and return the number of rows affected.
     *
     * @return the number of rows affected by this SQL statement execution.
     */
    int executeUpdateDelete();
}

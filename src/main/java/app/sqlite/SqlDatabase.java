/*
 * Declares a closeable database handle: begin, mark and end transactions, run SQL with or without
 * bound arguments, query by text or SqlQuery with optional cancellation, compile statements, and
 * report path, attached databases and open state.
 */
package app.sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

public interface SqlDatabase extends Closeable {
    void beginTransaction();

    boolean inTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    void execSQL(String sql);


    void execSQLWithArgs(String sql, Object[] bindArgs);

    Cursor query(String sql);

    Cursor query(SqlQuery query);

    Cursor query(SqlQuery query, CancellationSignal cancellationSignal);

    SqlStatement compileStatement(String sql);

    String getPath();

    List getAttachedDbs();

    boolean isOpen();

}

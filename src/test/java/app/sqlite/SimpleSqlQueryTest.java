/*
 * Checks how SimpleSqlQuery maps Java argument types onto SqlBindings calls, using a recorder that
 * logs each call as text.
 */
package app.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SimpleSqlQueryTest {
    /** Records each bind call as "kind index value". */
    static final class Recorder implements SqlBindings {
        final List<String> calls = new ArrayList<>();
        public void bindNull(int index) { calls.add("null " + index); }
        public void bindLong(int index, long value) { calls.add("long " + index + " " + value); }
        public void bindDouble(int index, double value) { calls.add("double " + index + " " + value); }
        public void bindString(int index, String value) { calls.add("string " + index + " " + value); }
        /**
         * Logs only the blob length, so blob contents are not compared.
         */
        public void bindBlob(int index, byte[] value) { calls.add("blob " + index + " " + value.length); }
        public void close() { }
    }

    @Test
    public void eachJavaTypeGoesToItsBindCallAtOneBasedPositions() {
        Recorder recorder = new Recorder();
        // Arguments bind at array index plus one: float and double go to bindDouble, int, short,
        // byte and long to bindLong, booleans as 1 and 0, and null to bindNull.
        SimpleSqlQuery query = new SimpleSqlQuery("select ?", new Object[] {
                null, new byte[3], 1.5f, 2.5d, 7L, 8, (short) 9, (byte) 10, "s", true, false});
        query.bindTo(recorder);
        assertEquals("select ?", query.getSql());
        assertEquals(List.of("null 1", "blob 2 3", "double 3 1.5", "double 4 2.5", "long 5 7",
                "long 6 8", "long 7 9", "long 8 10", "string 9 s", "long 10 1", "long 11 0"),
                recorder.calls);
    }

    @Test
    public void nullArrayBindsNothingAndUnsupportedTypeThrows() {
        Recorder recorder = new Recorder();
        // The one-argument constructor leaves no arguments, so nothing is bound.
        new SimpleSqlQuery("select 1").bindTo(recorder);
        assertEquals(List.of(), recorder.calls);
        // Any other type, such as a plain Object, makes the static bind throw.
        assertThrows(IllegalArgumentException.class,
                () -> SimpleSqlQuery.bind(recorder, new Object[] {new Object()}));
    }
}

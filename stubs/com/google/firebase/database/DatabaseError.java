// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): why an operation
// failed.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    /**
     * Keeps only the message; the real DatabaseError also has a code and details.
     */
    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(String.valueOf(e.getMessage()));
    }

    public String getMessage() {
        return message;
    }
}

// Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage): an object path in
// a bucket folder (see FirebaseStorage); results come through gms Tasks.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        // An empty name leaves the path as it is here; Firebase throws for it.
        String p = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(storage, p);
    }

    private File file() {
        return new File(storage.folder(), path);
    }

    private StorageException missing() {
        return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location /" + path);
    }

    /** Fails when there is no object here or it is bigger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> result = new TaskCompletionSource<>();
        File f = file();
        try {
            if (!f.isFile()) {
                throw missing();
            }
            if (f.length() > maxDownloadSizeBytes) {
                throw new IOException("Object /" + path + " is bigger than " + maxDownloadSizeBytes + " bytes");
            }
            result.setResult(Files.readAllBytes(f.toPath()));
        } catch (IOException | StorageException e) {
            result.setException(e);
        }
        return result.getTask();
    }

    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> result = new TaskCompletionSource<>();
        File f = file();
        try {
            Files.createDirectories(f.getParentFile().toPath());
            Files.write(f.toPath(), bytes);
            result.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            result.setException(e);
        }
        // Already finished on return; Firebase's upload keeps running and can be paused or
        // cancelled.
        return new UploadTask(result.getTask());
    }

    /** Fails when there is no object here. */
    public Task<Void> delete() {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        if (file().delete()) {
            result.setResult(null);
        } else {
            // Any failure of delete is reported as not found here.
            result.setException(missing());
        }
        return result.getTask();
    }
}

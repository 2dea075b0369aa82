/*
 * Callback for an operation that ends with either a string result or an error message.
 */
package callbacks;

public interface ResultCallback {
    void onSuccess(String result);

    void onError(String message);
}

/*
 * One-method callback that carries no data; it only signals that such cards exist.
 */
package callbacks;

/**
 * Told when local cards of the asked type exist.
 */
public interface NotEmptyCallback {
	void onNotEmpty();
}

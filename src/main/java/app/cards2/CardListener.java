/*
 * Declares two callbacks, onReady and onFailed, for signalling readiness or failure.
 */
package app.cards2;

public interface CardListener {
	void onReady();

	void onFailed();
}

/*
 * Callback for a saved-card download, with one loaded or failed call per card id.
 */
package callbacks;

/**
 * Progress of a saved-card download: the number of ids first, then one call per card.
 */
public interface CardIdCallback {
	void onCount(int count);

	void onLoaded(String cardId);

	void onFailed(String cardId);
}

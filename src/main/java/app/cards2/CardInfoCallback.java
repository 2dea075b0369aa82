/*
 * One-method callback, run when card info has loaded.
 */
package app.cards2;

/**
 * Told each time CardInfoLoader has new card info.
 */
public interface CardInfoCallback {
	void onLoaded();
}

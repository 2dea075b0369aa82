/*
 * One-method callback, run when a thumbnail index has been parsed.
 */
package app.cards2;

/**
 * Told each time ThumbnailProvider has parsed an index.
 */
public interface ThumbnailListener {
	void onReady();
}

/*
 * One-method callback run when card data is ready; MainActivity registers one on CardDataStore.
 */
package app.cards2;

public interface CardUpdateListener {
    void onReady();
}

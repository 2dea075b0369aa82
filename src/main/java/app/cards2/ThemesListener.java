/*
 * One-method callback, run when themes are ready to use.
 */
package app.cards2;

public interface ThemesListener {
    void onReady();
}

/*
 * Plain mutable data holder that pairs a title with an icon resource id for ThemeAdapter.
 */
package models;

/**
 * One theme row for the clipart chooser's theme list: its title and icon resource (0 = none).
 */
public class ThemeItem {
    public String title;
    public int iconRes;

    public ThemeItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }
}

package textstyle;

import bys.customviews.ftextview.FEditText;

/**
 * Effect operations a text-style control applies to an FEditText.
 * The text menu items map as: menu_apply_default "Change text" → applyDefault,
 * menu_apply_to_edit_text "Duplicate" → applyToEditText, menu_refresh_edit_text "Delete" →
 * refreshEditText.
 */
public interface TextEffectListener {
    void applyDefault();
    void applyToEditText(FEditText editText);
    void applyWithFlag(FEditText inputEditText, boolean isMirror);
    void clearEffects();
    void setShadowEnabled(boolean enabled);
    void setGlowEnabled(boolean enabled);
    void setUnderline(boolean enabled);
    void refreshEditText(FEditText inputEditText);
}

package textstyle;

import bys.customviews.ftextview.FEditText;

/**
 * Effect operations a text-style control applies to an FEditText.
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

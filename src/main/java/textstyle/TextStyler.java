/*
 * Applies one of a set of numbered text styles, either to an FEditText or to a plain TextView.
 * Most styles fill the glyphs with a tiled bitmap texture, while styles 4, 5 and 6 set a fixed
 * text colour with a soft shadow instead. Texture shaders are built lazily from drawable resources
 * and cached in one array indexed by style number, which both the FEditText and the TextView paths
 * share. applyShadow picks one of nine preset drop shadows. removeEffect and onTextColorChanged
 * undo a style by dropping the shader or the shadow.
 */
package textstyle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Shader;
import android.view.View;
import android.widget.TextView;

import bys.customviews.ftextview.FEditText;

public class TextStyler {
    private final Resources resources;

    /**
     * Cache of texture shaders indexed by style number, with 23 slots for styles 0 to 22. A slot
     * stays null until its style is first applied and is then reused for every later view. Neither
     * switch handles 1, 16 or 22, so those slots always stay empty.
     */
    BitmapShader [] shaders = new BitmapShader[23];

    public TextStyler(Context context) {
        this.resources = context.getResources();
    }

    /**
     * Calls clearTextShadow before setting the shader, so a texture style replaces a shadow style
     * instead of stacking with it.
     */
    private void applyShader(FEditText editText, int style, int style_id) {
        editText.clearTextShadow();

        // The bitmap is decoded only on the first use of a style. The REPEAT tile modes tile it
        // across text that is larger than the image.
        if(shaders[style]==null) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, style_id);
            shaders[style] = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        editText.setShader(shaders[style]);
    }
    /**
     * TextView counterpart of applyShader that works directly on the view's Paint. It shares the
     * same cache, so a texture decoded on one path is reused on the other.
     */
    private void applyViewShader(TextView editText, int style, int style_id) {
        editText.getPaint().clearShadowLayer();

        if(shaders[style]==null) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, style_id);
            shaders[style] = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }

        editText.getPaint().setShader(shaders[style]);
    }
    public void applyViewStyle(TextView editText, int style) {

        // The software layer is set for every style, including numbers the switch does not handle,
        // which otherwise leave the view unchanged.
        editText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        switch(style)
        {

            case 0:
                applyViewShader(editText, style, res.DrawableIds.text_texture_0);
                break;
            case 3:
                applyViewShader(editText, style, res.DrawableIds.text_texture_3);
                break;
            case 20:
                applyViewShader(editText, style, res.DrawableIds.text_texture_20);
                break;
            case 19:
                applyViewShader(editText, style, res.DrawableIds.text_texture_19);
                break;
            case 17:
                applyViewShader(editText, style, res.DrawableIds.text_texture_17);
                break;
            case 10:
                applyViewShader(editText, style, res.DrawableIds.text_texture_10);
                break;
            case 14:
                applyViewShader(editText, style, res.DrawableIds.text_texture_14);
                break;
            case 21:
                applyViewShader(editText, style, res.DrawableIds.text_texture_21);
                break;
            case 11:
                applyViewShader(editText, style, res.DrawableIds.text_texture_11);
                break;
            case 18:
                applyViewShader(editText, style, res.DrawableIds.text_texture_18);
                break;
            case 2:
                applyViewShader(editText, style, res.DrawableIds.text_texture_2);
                break;
            case 8:
                applyViewShader(editText, style, res.DrawableIds.text_texture_8);
                break;
            case 15:
                applyViewShader(editText, style, res.DrawableIds.text_texture_15);
                break;
            case 7:
                applyViewShader(editText, style, res.DrawableIds.text_texture_7);
                break;
            case 9:
                applyViewShader(editText, style, res.DrawableIds.text_texture_9);
                break;
            case 12:
                applyViewShader(editText, style, res.DrawableIds.text_texture_12);
                break;
            case 13:
                applyViewShader(editText, style, res.DrawableIds.text_texture_13);
                break;

            // Shadow styles first remove any texture shader from the paint, because a shader would
            // paint over the plain text colour. The blur radius scales with text size: 40-pixel
            // text gives a radius of 2.
            case 4:
                editText.getPaint().setShader(null);
                float shadowvalue = (float) (editText.getPaint().getTextSize() / 20.f);
                editText.setTextColor( Color.parseColor("#333333"));
                editText.getPaint().setShadowLayer(shadowvalue, -1, -1,
                        Color.parseColor("#E0E0E0"));
                break;
            case 5:
                editText.getPaint().setShader(null);
                editText.setTextColor( Color.parseColor("#5c3317"));
                shadowvalue = (float) (editText.getPaint().getTextSize() / 20.f);
                editText.getPaint().setShadowLayer(shadowvalue, +1, +1,
                        Color.parseColor("#E0E0E0"));
                break;
            case 6:
                editText.getPaint().setShader(null);
                editText.setTextColor( Color.parseColor("#fffdd0"));
                shadowvalue = (float) (editText.getPaint().getTextSize() / 20.f);
                editText.getPaint().setShadowLayer(shadowvalue, +2, +2,
                        Color.parseColor("#000000"));
                break;

        }
    }
    /**
     * Takes the same style numbers as applyViewStyle but acts through FEditText's own shader and
     * shadow setters. The shadow styles here use different divisors and offsets from the TextView
     * path.
     */
    public void applyEffect(FEditText editText, int style) {
        editText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        switch(style)
        {
            case 0:
                applyShader(editText, style, res.DrawableIds.text_texture_0);
                break;

            case 3:
                applyShader(editText, style, res.DrawableIds.text_texture_3);
                break;
            case 20:
                applyShader(editText, style, res.DrawableIds.text_texture_20);
                break;
            case 19:
                applyShader(editText, style, res.DrawableIds.text_texture_19);
                break;
            case 17:
                applyShader(editText, style, res.DrawableIds.text_texture_17);
                break;
            case 10:
                applyShader(editText,  style, res.DrawableIds.text_texture_10);
                break;
            case 14:
                applyShader(editText, style, res.DrawableIds.text_texture_14);
                break;
            case 21:
                applyShader(editText, style, res.DrawableIds.text_texture_21);
                break;
            case 11:
                applyShader(editText,  style, res.DrawableIds.text_texture_11);
                break;
            case 18:
                applyShader(editText,  style, res.DrawableIds.text_texture_18);
                break;
            case 2:
                applyShader(editText, style, res.DrawableIds.text_texture_2);
                break;
            case 8:
                applyShader(editText, style, res.DrawableIds.text_texture_8);
                break;
            case 15:
                applyShader(editText, style, res.DrawableIds.text_texture_15);
                break;
            case 7:
                applyShader(editText,  style, res.DrawableIds.text_texture_7);
                break;
            case 9:
                applyShader(editText, style, res.DrawableIds.text_texture_9);
                break;
            case 12:
                applyShader(editText, style, res.DrawableIds.text_texture_12);
                break;
            case 13:
                applyShader(editText, style, res.DrawableIds.text_texture_13);
                break;
            case 4:
                editText.setShader(null);
                // Styles 4 and 5 divide by 30 here, so 60-pixel text gives a radius of 2, while
                // style 6 keeps the divisor of 20.
                float shadowvalue = (float) (editText.getTextSize() / 30.f);
                editText.setTextColor( Color.parseColor("#333333"));
                editText.setTextShadow(shadowvalue, +2, +2,
                        Color.parseColor("#E0E0E0"));
                break;
            case 5:
                editText.setShader(null);
                editText.setTextColor( Color.parseColor("#5c3317"));
                shadowvalue = (float) (editText.getTextSize() / 30.f);
                editText.setTextShadow(shadowvalue, +2, +2,
                        Color.parseColor("#E0E0E0"));
                break;
            case 6:
                editText.setShader(null);
                editText.setTextColor( Color.parseColor("#fffdd0"));
                shadowvalue = (float) (editText.getTextSize() / 20.f);
                editText.setTextShadow(shadowvalue, +2, +2,
                        Color.parseColor("#000000"));
                break;
        }
    }

    public void setShadow(FEditText editText, float radius, float dx, float dy, int color) {
        // Clearing the shader first means that applying any shadow preset also removes a texture
        // style.
        editText.setShader(null);
        editText.setTextShadow(radius, dx, dy, color);
    }

    // -1: no shadow, 0: centred shadow, 1..8: shadow offset clockwise starting from above
    public void applyShadow(FEditText editText, int sidx) {
        // Negative dy points up on screen, so 1 places the shadow above, 3 to the right, 5 below
        // and 7 to the left, with diagonals in between. Case -1 passes radius 0 and colour 0.
        // Values outside -1 to 8 change nothing.
        switch (sidx)
        {
            case -1:{
                setShadow(editText, 0, 0, 0, 0);
                break;
            }
            case 0:{
                setShadow(editText, 3, 0, 0, Color.BLACK);
                break;
            }
            case 1:{
                setShadow(editText, 5, 0, -3, Color.BLACK);
                break;
            }
            case 2:{
                setShadow(editText, 5, 3, -3, Color.BLACK);
                break;
            }
            case 3:{
                setShadow(editText, 5, 3, 0, Color.BLACK);
                break;
            }
            case 4:{
                setShadow(editText, 5, 3, 3, Color.BLACK);
                break;
            }
            case 5:{
                setShadow(editText, 5, 0, 3, Color.BLACK);
                break;
            }
            case 6:{
                setShadow(editText, 5, -3, 3, Color.BLACK);
                break;
            }
            case 7:{
                setShadow(editText, 5, -3, 0, Color.BLACK);
                break;
            }
            case 8:{
                setShadow(editText, 5, -3, -3, Color.BLACK);
                break;
            }
        }
    }

    public void removeEffect(FEditText editText, int style)
    {
        // Style -1 means no style was applied, so only a redraw is requested. Shadow styles 4 to 6
        // clear the shadow and every other number clears the shader. The text colour set by the
        // shadow styles is left as it is.
        if (style != -1) {
            if (style != 4 && style != 5 && style != 6) {
                editText.setShader(null);
            } else {
                editText.clearTextShadow();
            }
        }
        editText.invalidate();
    }

    public void onTextColorChanged(FEditText editText)
    {
        // A texture shader would paint over the new colour, so it is dropped to let the chosen
        // colour show.
        editText.setShader(null);
    }
}

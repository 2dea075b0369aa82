/*
 * Builds grid cells that preview card templates: a background image with text and clipart layers
 * drawn over it. parseTemplates splits the templates JSON into per-key maps of text layers,
 * searchable message text, clipart layers and background image ids. setSource gives the ids to
 * show, the image URL pattern and the clipart image folder, and applyTextFilter narrows the shown
 * ids to templates whose text matches a query. getView turns one id into a cell by loading its
 * background through the shared ImageLoader and laying its text and clipart layers on top.
 * setSource must run before the grid shows anything, and parseTemplates before cells get any
 * layers.
 */
package app.themes;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import bys.customviews.ftextview.FTextView;

import clipart.ClipartView;

import java.util.Iterator;

import text.TextMatcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

public class TemplateGridAdapter extends BaseAdapter {
    private Context context;
    private final int layoutMode;

    private int spacing = 3;
    private int itemWidth;
    private int itemHeight;
    /**
     * One params object, sized to the item width and height, is shared by every cell.
     */
    private ViewGroup.LayoutParams itemLayoutParams;

    private JSONArray itemIds = null;
    private String urlTemplate = "";
    private String imageFolder = "";
    private JSONArray allIds = null;
    /**
     * Joined message text of each template's text layers, keyed by template id and searched by
     * applyTextFilter.
     */
    private JSONObject textsByKey = null;
    /**
     * Last trimmed filter query; getView passes it with the text layers to each cell's text view.
     */
    private String query = "";
    private JSONObject textLayers = null;
    private JSONObject clipartsByKey = null;
    /**
     * Background image id per template id. Once this map is set, getView looks up every shown id
     * here instead of putting the id itself into the URL.
     */
    private JSONObject backgroundIds = null;
    /**
     * Shared by every cell's image load. A failed or cancelled load changes nothing, so the cell
     * keeps the centered placeholder set when loading started.
     */
    private ImageLoadingListener loadListener = new ImageLoadingListener() {
        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
        }
        @Override
        public void onLoadingStarted(String s, View view) {
            // This shows the placeholder drawable centered, and onLoadingComplete switches the image
            // to FIT_XY. The view may be null, so both check before use.
            ImageView iv = (ImageView)view;
            if (iv != null) {
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setImageResource(DrawableIds.imagePlaceholder);
            }
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            ImageView iv = (ImageView)view;
            if (iv != null) {
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    };
    private ImageLoader imageLoader = null;

    public TemplateGridAdapter(Context context, int w, int h, int layoutMode) {
        this.context = context;
        this.layoutMode = layoutMode;
        this.imageLoader = ImageLoader.getInstance();
        this.itemWidth = w;
        this.itemHeight = h;
        this.itemLayoutParams = new AbsListView.LayoutParams(this.itemWidth, this.itemHeight);
        // Converts 3 density-independent pixels to screen pixels, e.g. density 2.0 gives 6;
        // applyLayer subtracts this from the cell size.
        spacing = Math.round(3 * this.context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sizes and positions one clipart layer inside a cell, then applies its optional transform,
     * rotation, image, color and silhouette settings.
     */
    private void applyLayer(ClipartView clipartView, JSONObject jsonObject) {
        int height = 0, width = 0, top = 0, left = 0;
        // Any missing or mistyped key ends the remaining steps without notice, so a layer can end
        // up sized but not positioned, or without its image.
        try {
            // When percHeight is present, all four perc values are fractions of the cell size
            // minus spacing; e.g. cell height 200, spacing 6 and percHeight 0.5 give height 97.
            // Otherwise absolute int values are read.
            if (jsonObject.has("percHeight")) {
                height = (int) ((this.itemHeight - spacing) * jsonObject.getDouble("percHeight"));
                width = (int) ((this.itemWidth - spacing) * jsonObject.getDouble("percWidth"));
                top = (int) ((this.itemHeight - spacing) * jsonObject.getDouble("percTop"));
                left = (int) ((this.itemWidth - spacing) * jsonObject.getDouble("percLeft"));
            }
            else {
                height = jsonObject.getInt("intHeight");
                width = jsonObject.getInt("intWidth");
                top = jsonObject.getInt("intTop");
                left = jsonObject.getInt("intLeft");
            }

            clipartView.setControlSize(height, width);
            clipartView.setControlPosition(top, left);

            if (jsonObject.has("transform")) {
                clipartView.setTransformation(jsonObject.getJSONArray("transform"));
            }
            if (jsonObject.has("rotation")) {
                clipartView.setImageRotation((float) jsonObject.getDouble("rotation"));
            }
            if (jsonObject.has("imageid")) {
                // The image is fetched by id from the folder given to setSource.
                String imageid = jsonObject.getString("imageid");
                clipartView.setImageFromUrl(this.imageFolder, imageid, null);
            }
            if (jsonObject.has("color")) {
                int fillColor = jsonObject.getInt("color");
                clipartView.setColor(fillColor);
            }
            if (jsonObject.has("isdark")) {
                boolean isDark = jsonObject.getBoolean("isdark");
                clipartView.setAsSilhouette(isDark);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Returns the id shown at the given grid position, or an empty string if no ids are set or the
     * position is out of range.
     */
    public String getIdAt(int id) {
        try {
            return this.itemIds.getString(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getIdsAsJson() {
        if (this.itemIds != null) {
            return this.itemIds.toString();
        }
        return "";
    }

    /**
     * Rebuilds all four per-template maps from scratch, so templates from an earlier call are
     * dropped.
     */
    public void parseTemplates(JSONObject root) {
        Iterator<String> iterateLayouts = root.keys();
        this.textsByKey = new JSONObject();
        this.textLayers = new JSONObject();
        this.clipartsByKey = new JSONObject();
        this.backgroundIds = new JSONObject();
        // Only for an empty root: a built-in template is stored under "0000".
        if (root.length() == 0) {
            try {
                // default template used when no templates are given
                this.textLayers.put("0000", new JSONArray("[{\"percHeight\":0.3846597462514418,\"percWidth\":0.7129094412331407,\"percTop\":0.276239907727797,\"percLeft\":0.15510597302504817,\"intFontColor\":-14737551,\"intFontSize\":103.212646484375,\"strFontName\":\"8.ttf\",\"strMessageText\":\"+\",\"alignment\":17,\"rotation\":0,\"z\":0}]"));
                // The built-in template has no clipart entry and no searchable text.
                this.backgroundIds.put("0000", "0269437001422032953");
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        while(iterateLayouts.hasNext()) {
            String key = iterateLayouts.next();
            try {
                String allTexts = "";
                // Each template value is read as a string and parsed as its own JSON object.
                JSONObject code = new JSONObject(root.getString(key));
                if (code.has("FancyTexts")) {
                    JSONArray texts = code.getJSONArray("FancyTexts");
                    this.textLayers.put(key, texts);
                    for(int i = 0; i < texts.length(); i++) {
                        JSONObject textItem = texts.getJSONObject(i);
                        // Every message gets a leading space, e.g. layers "Happy" and "Birthday"
                        // give " Happy Birthday".
                        allTexts = allTexts + " " + textItem.getString("strMessageText");
                    }
                    this.textsByKey.put(key, allTexts);
                }
                if (code.has("Cliparts")) {
                    JSONArray clipArts = code.getJSONArray("Cliparts");
                    this.clipartsByKey.put(key, clipArts);
                }
                // The background id is stored last, so a template without bckimageid keeps the
                // layers already stored but gets no background entry. Any failure skips only the
                // rest of that template.
                this.backgroundIds.put(key, code.getString("bckimageid"));
            }
            catch(Exception ex) {

            }
        }
    }

    /**
     * Returns the number of ids in the filtered list, counting the "0000" entry. It returns 0 when
     * the list is reset to all ids, which happens for a blank query or before parseTemplates has
     * run. The query must not be null.
     */
    public int applyTextFilter(String s) {
        int count = 0;
        this.query = s.trim();
        if (this.query.length() > 0 && this.textsByKey != null) {
            this.itemIds = new JSONArray();
            // the default item always stays first in the filtered list
            this.itemIds.put("0000");
            Iterator<String> keys = this.textsByKey.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                try {
                    // Slashes, hyphens, periods and line breaks become spaces before matching, so
                    // " Happy-New.Year" is matched as " Happy New Year".
                    String text = this.textsByKey.getString(key).replace("/", " ").replace("-", " ").replace(".", " ").replace("\n", " ").replace("\r", " ");
                    if (!key.equals("0000") && TextMatcher.matches(text, this.query)) {
                        // Only keys with FancyTexts can match; the sample is already first.
                        this.itemIds.put(key);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            count = this.itemIds.length();
        }
        else {
            // Restores the full list given to setSource, dropping any earlier filter.
            this.itemIds = this.allIds;
        }
        return count;
    }

    public void setSource(JSONArray ids, String urlTemplate, String imgFolder) {
        this.urlTemplate = urlTemplate;
        this.imageFolder = imgFolder;
        // Both lists start as the same array. Filtering later points itemIds at a new array and
        // leaves allIds as the unfiltered source.
        this.allIds = ids;
        this.itemIds = ids;
    }

    @Override
    public int getCount() {
        if (this.itemIds == null) {
            return 0;
        }
        return this.itemIds.length();
    }
    @Override
    public Object getItem(int i) {
        return null;
    }
    @Override
    public long getItemId(int i) {
        return 0;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new cell is inflated for every position, so its layers are always built from scratch.
        TemplateItemView cell = new TemplateItemView(this.context, null);
        try {
            String id = this.itemIds.getString(i);
            String url;
            // After parseTemplates the id must be a key of backgroundIds; if it is not, the outer
            // catch leaves the cell without a background or layers. Every "${imgid}" in the URL
            // pattern is replaced by the chosen id.
            if (this.backgroundIds != null) {
                String backId = this.backgroundIds.getString(id);
                url = this.urlTemplate.replace("${imgid}", backId);
            }
            else {
                url = this.urlTemplate.replace("${imgid}", id);
            }
            this.imageLoader.displayImage(url, cell.backgroundView, this.loadListener);

            if (this.textLayers != null) {
                // The text view is sized to the cell before its layers are added. A template
                // without text layers skips only this part and still gets its cliparts.
                cell.textView.setScreenSize(this.itemHeight, this.itemWidth);
                try {
                    JSONArray laysArray = this.textLayers.getJSONArray(id);
                    cell.textView.addTextItems(laysArray, this.query);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (this.clipartsByKey != null) {
                try {
                    JSONArray clipArts = clipartsByKey.getJSONArray(id);
                    // Each clipart becomes a locked ClipartView added in array order, so later
                    // entries are drawn above earlier ones in the container.
                    for(int ai = 0; ai < clipArts.length(); ai++) {
                        JSONObject clipInfo = clipArts.getJSONObject(ai);
                        ClipartView clipartView = new ClipartView(this.context);
                        clipartView.setLocked(true);
                        applyLayer(clipartView, clipInfo);
                        cell.layersContainer.addView(clipartView);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
        }
        // The shared size is applied even when a lookup failed, so every cell keeps the same grid
        // size.
        cell.setLayoutParams(this.itemLayoutParams);
        return cell;
    }

    private class TemplateItemView extends LinearLayout {
        public ImageView backgroundView = null;
        public FTextView textView = null;
        public RelativeLayout layersContainer = null;
        public TemplateItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Layout mode 2 inflates the alternate layout, and any other value uses the default
            // one. getView uses the background image, fancy text and layers container found below,
            // so each layout needs all three.
            if (TemplateGridAdapter.this.layoutMode == 2) {
                inflater.inflate(LayoutIds.templateItemMode2, this);
            }
            else {
                inflater.inflate(LayoutIds.templateItem, this);
            }

            this.backgroundView = (ImageView) findViewById(ViewIds.backgroundImage);
            this.textView = (FTextView) findViewById(ViewIds.fancyText);
            this.layersContainer = (RelativeLayout) findViewById(ViewIds.layersContainer);
        }
    }
}

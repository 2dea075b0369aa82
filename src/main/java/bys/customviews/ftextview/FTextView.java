/*
 * Builds a layer of positioned, styled text views from a JSON array, scaled to a screen size given
 * beforehand. addTextItems walks the array, and addTextItem inflates one item per entry into the
 * container. It then reads the entry's text, box, margins, color, font size, typeface, gravity,
 * rotation and optional shadow and effect, applying each through the public setters.
 */
package bys.customviews.ftextview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fontloader.FontLoader;

import text.TextMatcher;

import textstyle.TextStyler;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import res.DefaultValues;
import res.LayoutIds;
import res.ViewIds;

public class FTextView extends RelativeLayout {

	Context context;
	
	private LayoutInflater m_oLayoutInflator;
	
	private RelativeLayout container;
	private float density;
		
	/**
	 * These fields only record the value most recently applied to any item, so after addTextItems
	 * they hold the last item's values.
	 */
	private float textSize = 30; 
	private int textColor =  DefaultValues.textColor; 
	private float rotation = 0;
	
	private int screenWidth;
	private int screenHeight;
	
	TextStyler effectHelper;
	
	public FTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		  
		 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 inflater.inflate(LayoutIds.fTextView, this);
	     
	     density = context.getResources().getDisplayMetrics().density;
	     
	     container =  (RelativeLayout)findViewById(ViewIds.textContainer); 
	     
	     m_oLayoutInflator = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     
	      effectHelper = new TextStyler(this.context);
	}
	
	 private void setShadowLayer(TextView m_oTextView, float mShadowRadius, float mShadowDx, float mShadowDy, int mShadowColor)
    {
        m_oTextView.getPaint().setShader(null);
        m_oTextView.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
    }


    /**
     * Each helper multiplies a 0-to-1 fraction by a screen dimension and truncates.
     * percentToHeight and percentToTop use screenWidth, while percentToLeft and percentToWidth use
     * screenHeight. For example, 0.25 with screenWidth 1080 gives 270.
     */
    private int percentToHeight(double percent) {
		
		return (int)(percent * (screenWidth ) );
		 
	}
		
	private int percentToLeft(double percent) {
		
		return (int)(percent * (screenHeight ) );
		 
	}
	
	private int percentToTop(double percent) {
		
		return (int)(percent * (screenWidth ) );
		 
	}
	
	private int percentToWidth(double percent) {
		
		return (int)(percent * (screenHeight ) );
		 
	}
	
	/**
	 * The item is added to the container before any key is read. A missing key throws
	 * JSONException, caught here, which leaves the item in place with only the steps done so far
	 * applied.
	 */
	private void addTextItem(JSONObject textOb, int index, String id) {
	 
		View queueItem = null; 
		 
		queueItem = m_oLayoutInflator.inflate(LayoutIds.textItem, null);
		
		final TextView txtView = (TextView) queueItem.findViewById(ViewIds.textItemText);
		
		container.addView(queueItem);
		
		try {

			setText(txtView, StringEscapeUtils.unescapeJava(textOb.getString("strMessageText")), id);
			
			int intHeight = 0;
			int intWidth = 0; 
			int intTop = 0;
			int intLeft = 0;
			
			// Only percHeight is tested. When it is present, percWidth, percTop and percLeft must
			// exist too, or getDouble throws and styling stops.
			if(textOb.has("percHeight")){
				
				intHeight = percentToHeight(textOb.getDouble("percHeight"));
				intWidth = percentToWidth(textOb.getDouble("percWidth"));
				intTop = percentToTop(textOb.getDouble("percTop"));
				intLeft = percentToLeft(textOb.getDouble("percLeft"));
				
			} else {  

				intHeight = textOb.getInt("intHeight");
				intWidth = textOb.getInt("intWidth");
				intTop = textOb.getInt("intTop");
				intLeft = textOb.getInt("intLeft");
				
			} 
			
			// Subtracting 2 turns stored sizes of 0 and 1 into -2 and -1, the LayoutParams values
			// for WRAP_CONTENT and MATCH_PARENT.
			setSize(txtView,intHeight-2,  intWidth -2);
			setMargins(txtView,   intTop  , intLeft   );
			
			int color = textOb.getInt("intFontColor"); 
			setTextColor(txtView, color); 
			 
			// Font size is scaled from a 540 x 960 reference screen
			float dispRat1X = (float)screenHeight  / 540.0F;
			float dispRat2X = (float)screenWidth  / 960.0F;
			
			// Multiplies the geometric mean of the two ratios by the stored size, then divides by
			// half the density. With screenHeight 1080, screenWidth 1920, intFontSize 20 and
			// density 2: sqrt(2 × 2) = 2, 2 × 20 = 40, and 40 / 1 = 40, which setTextSize reads as
			// sp.
			float fontSizeX = (float) ((Math.sqrt((double) dispRat1X * dispRat2X) * (float) textOb.getDouble("intFontSize"))  / (density/2.0));
			
			setFontSize(txtView, fontSizeX);
			
			txtView.setTypeface(FontLoader.load(context, textOb.getString("strFontName")));
			
			setAlignment(txtView, textOb.getInt("alignment"));
			 
			setTextRotation(txtView, (float)textOb.getDouble("rotation"));
			
			// The shadow goes first because applyShadowPreset clears the paint's shader; any
			// shader the effect sets afterwards survives.
			if(textOb.has("shadow")){
				applyShadowPreset(txtView, textOb.getInt("shadow"));
			}
			
			if(textOb.has("effect")){
				applyEffect(txtView, textOb.getInt("effect"));
			}
			 
		} catch (JSONException e) {

			e.printStackTrace();
		}
	 
	}

	private void applyRotation(TextView m_oTextView) {
		
		m_oTextView.setRotation(rotation);
		
	}
	
	public void applyEffect(TextView mTextView, int fontKey){
		
		effectHelper.applyViewStyle(mTextView, fontKey);
		
	}
	
	public void applyShadowPreset(TextView m_oTextView, int shadowPresetId){
		
		m_oTextView.getPaint().setShader(null);
		
        // Presets 0 to 8 use radius 2 in black. Preset 0 has no offset, while 1 to 8 shift one
        // pixel clockwise from up: up, up-right, right, down-right, down, down-left, left,
        // up-left. -1 sets radius 0, which removes the shadow. Any other id keeps the existing
        // shadow, though the shader is still cleared.
        switch(shadowPresetId)
        {
        case -1: 
              setShadowLayer(m_oTextView,     0F,    0F,    0F, 0);
        break;
        
        case 0:
       	    setShadowLayer(m_oTextView,     2F,    0F,    0F, Color.BLACK);
        break;
        
        case 1:
             setShadowLayer(m_oTextView,     2F,    0F,   -1F, Color.BLACK);
        break;
        
        case 2:
             setShadowLayer(m_oTextView,     2F,   1F,    -1F, Color.BLACK);
        break;
        
        case 3:
             setShadowLayer(m_oTextView,     2F,   1F,   0F, Color.BLACK);
        break;
        
        case 4:
             setShadowLayer(m_oTextView,     2F,   1F,    1F, Color.BLACK);
        break;
        
        case 5:
             setShadowLayer(m_oTextView,     2F,    0F,   1F, Color.BLACK);
        break;
        
        case 6:
             setShadowLayer(m_oTextView,     2F,    -1F,  1F, Color.BLACK);
        break;
        
        case 7:
             setShadowLayer(m_oTextView,     2F,    -1F,  0F, Color.BLACK);
        break;
        
        case 8:
             setShadowLayer(m_oTextView,     2F,    -1F,  -1F, Color.BLACK);
        break;
        
        default:
        break;
        }
		
	}

	public void setAlignment(TextView m_oTextView, int align) {
		
		m_oTextView.setGravity(align);
		
	}
	
	/**
	 * Must be called before addTextItems. With both values at 0, percent boxes become
	 * WRAP_CONTENT, margins 0 and font sizes 0.
	 */
	public   void setScreenSize(int width, int height){
		
		screenWidth = width;
		screenHeight = height;
		
	}
	
	public  void addTextItems(JSONArray texts, String id){
		
		// A null or empty array adds nothing. Entries are handled independently, so a bad one is
		// printed and skipped while the rest load.
		if(texts != null && texts.length() > 0)
		for(int i=0; i<texts.length(); i++){
			
			try {
				addTextItem(texts.getJSONObject(i), i, id);
				
			} catch (JSONException e) {
				 
				e.printStackTrace();
			}
			
		}
		
	}
	
	public void setMargins(TextView txtView, int top, int left){
		 
		// The cast requires RelativeLayout.LayoutParams; any other params type throws
		// ClassCastException.
		RelativeLayout.LayoutParams lp = (LayoutParams) txtView.getLayoutParams();
		  
		lp.topMargin = top;
		lp.leftMargin = left;
		txtView.setLayoutParams(lp);
		
	}
	
	public void setSize(TextView txtView, int height, int width){
		 
		RelativeLayout.LayoutParams lp = (LayoutParams) txtView.getLayoutParams();
		  
		lp.height = height;
		lp.width = width;
		txtView.setLayoutParams(lp);
		
	}
	
	public void setText(TextView txtView, String text, String name){
		
		TextMatcher.highlight(txtView, text, name);
	}
	
	public void setTextColor(TextView txtView, int color){
		
		textColor = color;
		txtView.setTextColor(textColor);  
		
	}
 
	public void setTextRotation(TextView txtView, float angle){
		
		rotation = angle;
		
		applyRotation(txtView);
		
	}
	
	public void setFontSize(TextView txtView, float size){
		
		textSize = size;
		
		txtView.setTextSize(textSize); 
		
	}
}

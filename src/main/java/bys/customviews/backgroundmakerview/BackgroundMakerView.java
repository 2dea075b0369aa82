/*
 * Shows a photo in baseImageView, turned upright from its EXIF orientation. setBaseImage reads the
 * orientation into the shared rotation field, then hands loading to the Universal Image Loader.
 * The loader's completion callback builds a rotate-then-translate matrix from that field and the
 * loaded bitmap's size. captureBitmap returns a snapshot of drawingContainer as it is currently
 * rendered.
 */
package bys.customviews.backgroundmakerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import listeners.MaskEventListener;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;

import res.LayoutIds;
import res.ViewIds;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class BackgroundMakerView  extends RelativeLayout{
    Context context; 
    Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	
	int mode = 0;
	
    PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	
	float scale = 1;
	
	private View rootView = null; 
	
	ImageView baseImageView = null;
	ImageView maskImageView = null;
	RelativeLayout drawingContainer = null;
	
	private ImageLoader imageLoader = ImageLoader.getInstance(); 
	private MaskEventListener maskListener = null;
	
	public BackgroundMakerView(Context context, AttributeSet attrs) {
		super(context, attrs);  
		 
		 this.context = context;
		
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a non-null root, inflate attaches the layout to this view and returns the root, so
        // rootView is this view.
        rootView = inflater.inflate(LayoutIds.backgroundMakerView, this);
        
        baseImageView = (ImageView)rootView.findViewById(ViewIds.baseImage);  
        maskImageView = (ImageView)rootView.findViewById(ViewIds.maskImage);   
        drawingContainer = (RelativeLayout)rootView.findViewById(ViewIds.drawingContainer);
	}
	
	public void reset() { 
  
	}
	
	public void setMask(Bitmap bitmap) {
	}
	
	public Bitmap captureBitmap() {

		drawingContainer.setDrawingCacheEnabled(true); 
		Bitmap bitmap = (Bitmap) Bitmap.createBitmap(drawingContainer.getDrawingCache());
		drawingContainer.setDrawingCacheEnabled(false);

		return bitmap;
	}

	public void setMaskListener(MaskEventListener maskListener) {
		this.maskListener = maskListener;
	}

	/**
	 * Quarter-turn angle in degrees: 0, 90, 180 or 270. The loader callback reads this field when
	 * the bitmap arrives, so a newer setBaseImage call made before then changes the angle used.
	 */
	int rotation = 0;
	
	public void setBaseImage(String path) {

		try {

			// Reset first, so that a file whose EXIF read fails with the IOException caught below
			// shows unrotated. Orientation tags other than the three rotations, mirrored ones
			// included, also leave 0.
			rotation = 0;
			ExifInterface exif = new ExifInterface(path);
			String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			int orientation =  orientString != null ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL;
			
			 if(orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation =90;
		     if(orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation =180;
		 	 if(orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation =270;
			 
		} catch (IOException e) {
		 
			e.printStackTrace();
		} 
		
		imageLoader.displayImage("file://" + path, baseImageView, new ImageLoadingListener() {
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) { 
					
				}
			 
				@Override
				public void onLoadingStarted(String imageUri, View view) {
		 
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {  
					
					 // Translation that keeps the rotated image inside the view
					 float shiftX = 0 ;
			         float shiftY = 0 ;
			         
			         // A fresh matrix is built on each load, so rotations never accumulate.
			         // Rotating about the top-left corner swings the picture into negative
			         // coordinates. For a 400 x 300 bitmap at 90 degrees it spans x from -300 to
			         // 0, and shiftX = 300 moves it to 0..300. At 270 it spans y from -400 to 0,
			         // and shiftY = 400 moves it back. At 180 both shifts apply.
			         matrix = new Matrix();

			         if(rotation == 90) shiftX = loadedImage.getHeight();
			         if(rotation == 180) {
			        	 
			        	 shiftX = loadedImage.getWidth(); 
			        	  shiftY = loadedImage.getHeight();
			         }
			         
			         if(rotation == 270) shiftY = loadedImage.getWidth(); 
			          
			         matrix.setRotate(rotation, 0, 0 ); 
			         matrix.postTranslate(shiftX, shiftY);

			         baseImageView.setImageMatrix(matrix);
					
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
	}
}

package bys.customviews.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import colorlistener.ColorChangeListener;

import java.nio.ByteBuffer;

/**
 * This custom view displays a color strip - a horizontal linear gradient of
 * the colors - with an alpha selection strip below it. When the user touches
 * the view, it calls a registered listener with the touched color. A two
 * finger pinch zooms into a part of the color strip.
 */
public class ColorPickerView extends View  
{

	/* Paint with zero stroke width */
	private Paint strokePaint;
	/* The height of the color strip */
	private float stripHeight = 50;
	/* Listener that responds to color change */
	private ColorChangeListener colorListener;
	/* Float value for scaling raw pixels to represent relative dimensions */
	private float density;

	/**
	 * Set only in onDraw; touch handling divides by it, so it stays 0 until the first draw.
	 */
	private int viewWidth;
	/*
	 * Indicates that multitouch action is under way - stops the selection
	 * logic from running
	 */
	private boolean multiTouch = false;
	/* Used to determine the scale factor of a pinch action */
	private float pinchLength = 1.0f;

	// The start index of the visible colours - needs to be retained over events
	private int startIndex = 0;

	private int savedStartIndex = 0;

	public ColorPickerView(Context context, AttributeSet attrs) {

		super(context, attrs);

		density = context.getResources().getDisplayMetrics().density;

		Log.v("", "mfltScale= " + density);

		// The strip height is given in dp, so at density 2 the 50 becomes 100 px.
		stripHeight = dpToPx(stripHeight);

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(0);

		stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		stripPaint.setStyle(Paint.Style.STROKE);
		/* Set the stroke width for the paint to the height of the strip */
		stripPaint.setStrokeWidth(stripHeight);

		selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectionPaint.setStyle(Paint.Style.STROKE);
		selectionPaint.setColor(Color.RED);
		selectionPaint.setStrokeWidth(stripHeight);
	}

	/**
	 * ByteBuffer writes big-endian, so byte 0 is the alpha of an ARGB int. For example, 0xff3771c8
	 * with alpha 32 becomes 0x203771c8 and the RGB bits stay the same.
	 */
	private int colorWithAlpha(int color, byte alpha) {
		byte[] colorBits = intToBytes(color);
		colorBits[0] = (byte) alpha;
		return bytesToInt(colorBits);
	}

	/**
	 * Rounds to the nearest step: t = 0 gives a and t = 1 gives b.
	 */
	private int lerp(int a, int b, float t) {
		return a + Math.round(t * (b - a));
	}

	/**
	 * Opaque to alpha 32: the ends of the alpha strip gradient for the picked color.
	 */
	private int[] makeAlphaPair(int baseColor) {
		int colorA = colorWithAlpha(baseColor, (byte) 255);
		int colorB = colorWithAlpha(baseColor, (byte) 32);
		return new int[] { colorA, colorB };
	}

	private byte[] intToBytes(int my_int) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.putInt(my_int);
		return buf.array();
	}

	/**
	 * Masking each byte with 0xFF stops negative bytes from sign-extending over the higher bytes.
	 */
	private int bytesToInt(byte[] bytes) {
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
				| ((bytes[2] & 0xFF) << 8) | ((bytes[3] & 0xFF) << 0);
	}

	/**
	 * A listener must be set before the view gets touches, because onTouchEvent calls it without a
	 * check.
	 */
	public void setOnColorChangedListener(ColorChangeListener listener) {
		colorListener = listener;
	}

	private int dpToPx(float f) { 
		
		return Math.round( (f ) * this.density);
		
	}

	/*
	 * Returns the color at the relative position (0 to 1) along the palette,
	 * blending the two neighbouring entries
	 */
	private int interpolateColor(int[] palette, float position) {

		// The clamps keep index + 1 inside the array at position 1. Between 0 and 1 the palette
		// needs at least two entries. For example, with 5 entries, position 0.6 scales to 2.4 and
		// blends entries 2 and 3 with fraction 0.4.
		if (position <= 0) {
			return palette[0];
		}
		if (position >= 1) {
			return palette[palette.length - 1];
		}

		float scaledPosition = position * (palette.length - 1);
		int index = (int) scaledPosition;
		float fraction = scaledPosition - index;

		int startColor = palette[index];
		int endColor = palette[index + 1];

		int alpha = lerp(Color.alpha(startColor), Color.alpha(endColor), fraction);
		int red = lerp(Color.red(startColor), Color.red(endColor), fraction);
		int green = lerp(Color.green(startColor), Color.green(endColor), fraction);
		int blue = lerp(Color.blue(startColor), Color.blue(endColor), fraction);

		return Color.argb(alpha, red, green, blue);
	}

	private final int[] masterColors = { 0xff000000, 0xff808080, 0xffffffff, 0xff550000, 0xffff0000,
			0xff501616, 0xffc83737, 0xff552200, 0xffff6600, 0xff502d16,
			0xffd38d5f, 0xff554400, 0xffffcc00, 0xff504416, 0xffd3bc5f,
			0xff445500, 0xffccff00, 0xff445016, 0xffbcd35f, 0xff225500,
			0xff66ff00, 0xff2d5016, 0xff71c837, 0xff005500, 0xff00ff00,
			0xff0b280b, 0xff37c837, 0xff002b11, 0xff00ff66, 0xff16502d,
			0xff37c871, 0xff005544, 0xff00ffcc, 0xff165044, 0xff37c8ab,
			0xff004455, 0xff00ccff, 0xff164450, 0xff37abc8, 0xff00112b,
			0xff0066ff, 0xff0b1728, 0xff3771c8, 0xff1c1f24, 0xff6f7c91,
			0xff00002b, 0xff0000ff, 0xff0b0b28, 0xff3737c8, 0xff11002b,
			0xff6600ff, 0xff2d1650, 0xff7137c8, 0xff440055, 0xffcc00ff,
			0xff441650, 0xffab37c8, 0xff550044, 0xffff00cc, 0xff501644,
			0xffc837ab, 0xff550022, 0xffff0066, 0xff50162d, 0xffc83771,
			0xff48373e, 0xff926f7c, 0xffe3d8de };

	/* Array of primary colors for the color strip */
	private int[] colors = masterColors;
	/**
	 * Number of colors visible when the last pinch ended. The next pinch scales from this count,
	 * not from the full array.
	 */
	private int colorLength = masterColors.length;

	/* Paint for the color strip */
	private Paint stripPaint;
	/* Paint for the alpha selection strip */
	private Paint selectionPaint;
	/* Alpha colors for selector shadow */
	private int[] strokeColors = { 0x00FF0000, 0x00200000 };

	/* The currently selected color */
	private int selectedColor;
	/* The currently selected alpha amount */
	private byte selectedAlpha;

	/**
	 * Each line is a stroke stripHeight thick, centred on its y. The color strip covers y 0 to
	 * stripHeight and the alpha strip stripHeight to twice that, which matches the y test in
	 * onTouchEvent.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		/* Set the primary paint to be a linear gradient of the primary colors */

		viewWidth = canvas.getWidth();

		// Rebuilt on every draw so the gradient follows the current width and the zoomed colors
		// array.
		LinearGradient linGrad = new LinearGradient(0, 0, viewWidth, 0, colors,
				null, Shader.TileMode.REPEAT);

		stripPaint.setShader(linGrad);
		/* Set the selection paint to be a linear gradient of the stroke colors */
		linGrad = new LinearGradient(0, 0, viewWidth, 0, strokeColors, null,
				Shader.TileMode.REPEAT);

		selectionPaint.setShader(linGrad);

		/* Draw a line along the central vector of the view in primary colors */
		canvas.drawLine(0, stripHeight / 2, viewWidth, stripHeight / 2,
				stripPaint);
		/*
		 * Draw line along 1.5 * the central vector of the view in selection
		 * colors
		 */

		canvas.drawLine(0, (int) (stripHeight * 1.5),
				viewWidth, (int) (stripHeight * 1.5), selectionPaint);
	}

	/**
	 * The pinch midpoint as a fraction of the width at pointer down. It picks which third of the
	 * palette the zoom keeps in view.
	 */
	private float percentMidX = 0;

	private float midX(MotionEvent event) {
		return (event.getX(0) + event.getX(1)) / 2;
	}

	private float pointerDistance(MotionEvent event) {

		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);

		return (float) Math.sqrt(dx * dx + dy * dy);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Masking drops the pointer index bits so that the POINTER_DOWN and POINTER_UP cases match
		// for any finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Consuming DOWN is what makes the view receive the MOVE and UP events that follow. It
			// runs on into MOVE, so a tap with no movement picks the color under the finger too.
		case MotionEvent.ACTION_MOVE:
			if (multiTouch) {

				// Double-check this is a multi-touch
				if (event.getPointerCount() == 2) {

					int limitSize = colorLength;

					/*
					 * The scale is determined by comparing the current length
					 * to the initial length
					 */
					float fltLength = pointerDistance(event);
					// Above 1 when the fingers spread. With 60 visible colors, going from 100 px
					// to 200 px apart gives scale 2 and a window of 30 colors.
					float fltScale = fltLength / pinchLength;

					/*
					 * The extent of the visible section is limited by the
					 * number of colors present in the master color array
					 */
					int iScaledColorLength = (int) (limitSize / fltScale);

					// Left third keeps the start of the palette, middle third centres the window,
					// right third keeps the end.
					if (percentMidX < .33) {
						startIndex = 0;
					} else if (percentMidX < .66) {
						startIndex = (masterColors.length - iScaledColorLength) / 2;
					} else {
						startIndex = masterColors.length - iScaledColorLength;
					}

					// Only windows of 11 up to one less than the full palette are applied;
					// otherwise the previous colors stay. Because startIndex comes from
					// masterColors.length and the window is shorter, the copy never runs past the
					// master array.
					if ((iScaledColorLength < masterColors.length)
							&& (iScaledColorLength > 10)) {

						Log.v(TAG,
								"layoutColorStrip ACTION_MOVE mintStartIndex "
										+ startIndex
										+ ", iScaledColorLength "
										+ iScaledColorLength
										+ ", fltPercMidX " + percentMidX);

						colors = new int[iScaledColorLength];

						for (int i = startIndex; i < (startIndex + iScaledColorLength); i++) {
							Log.v(TAG,
									"layoutColorStrip ACTION_MOVE i " + i
											+ " :  mColors.length "
											+ colors.length
											+ ", mMasterColors.length "
											+ masterColors.length);
							colors[i - startIndex] = masterColors[i];
						}

						invalidate();

					}
				}
				// While two fingers are down, moves never pick a color.
				return true;
			} else { /* Begin selection mode */

				/* Poll the X position of the touch */
				float x = event.getX();
				/*
				 * Poll the Y position of the touch - this determines which
				 * strip is touched
				 */
				float y = event.getY();
				/*
				 * Divide the X position of the touch by the screen width to get
				 * the relative width
				 */
				float fltRelativeWidth = (float) x / (float) viewWidth;

				// A touch dragged left of the view wraps around, so -0.2 reads as 0.8.
				if (fltRelativeWidth < 0) {
					fltRelativeWidth += 1.0f;
				}

				if (y < stripHeight) {
					/* Pick the color at the relative position of the color strip */
					selectedColor = interpolateColor(colors, fltRelativeWidth);

					strokeColors = makeAlphaPair(selectedColor);
					// Stored as a signed byte, so 255 becomes -1. colorWithAlpha writes the raw
					// bits back, so the listener still gets alpha 255.
					selectedAlpha = (byte) 255;

				} else {

					/* The relative position along the alpha strip sets the alpha */
					int transparencyShade = (int) (255 - (Math.min(fltRelativeWidth, 1) * 223));

					// The left edge gives 255 and the right edge 255 - 223 = 32, the same range as
					// the gradient from makeAlphaPair; a finger past the right edge stays at 32.
					selectedAlpha = (byte) transparencyShade;
				}

				/* Set the selection paint to use the new selection colors */
				selectionPaint.setColor(selectedColor);
				/* Redraw the view */
				invalidate();

				/* Call the color change listener, passing the new color */
				colorListener.onColorChanged(colorWithAlpha(selectedColor,
						selectedAlpha));

				return true; /* Consume event */
			}
		case MotionEvent.ACTION_UP:
			// The UP that ends a pinch clears multi-touch without reporting a release to the
			// listener.
			if (multiTouch) {
				multiTouch = false;
				break;
			} else {

				colorListener.onTouchReleased();

				break;
			}
		case MotionEvent.ACTION_POINTER_UP:
			// The window left on screen becomes the base that the next pinch scales from.
			colorLength = colors.length;
			savedStartIndex = startIndex;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:

			Log.v(TAG,
					"layoutColorStrip ACTION_POINTER_DOWN Event.x "
							+ event.getX() + ", Event.Y " + event.getY());

			multiTouch = true;
			// Starting finger distance; later moves divide by it to get the zoom.
			pinchLength = pointerDistance(event);

			percentMidX = midX(event) / viewWidth;

			return true;

		case MotionEvent.ACTION_OUTSIDE: {
			break;
		}
		}
		return false;
	}

	private static final String TAG = "ContentValues";

}

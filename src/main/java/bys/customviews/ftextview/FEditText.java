/*
 * Builds a text box that the user can move, resize and rotate over a bitmap layer, and style with
 * fonts, size, bold, alignment, colors, shadows and preset effects. The text appears in a
 * TextView, and an EditText takes its place only while the user is editing. Most style setters
 * write to both views, so switching between them keeps the same look. Small touch listeners on the
 * resize handle and the container set touchMode and resizeTouched; the bitmap layer's listener
 * reads them and does the actual move, resize or two-finger pinch and rotate. Effects and shadows
 * go through TheApp.getTextStyler(), and appliedEffect and shadowType are kept exclusive. Effects
 * are applied after a 100 ms delay. focusListener is told about toolbar, shadow, glow and
 * underline changes.
 */
package bys.customviews.ftextview;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.themes.FontListAdapter;
import app.themes.StyledTextAdapter;

import bys.activities.BradeTraSliderActivity;
import bys.app.TheApp;
import bys.customviews.colorpicker.ColorPickerView;

import colorlistener.ColorChangeListener;

import com.google.android.material.snackbar.Snackbar;

import fontloader.FontLoader;

import dialogs.DialogHelper;
import helpers.PopupMenuHelper;

import textstyle.TextEffectListener;

import res.ArrayIds;
import res.DrawableIds;
import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

public class FEditText extends RelativeLayout {
  /**
   * Panel that holds the color picker. While it is shown the toolbar is hidden; its close button
   * and handleBackPressed swap the two back.
   */
  private RelativeLayout overlayPanel;
  /**
   * Font last set through setFontName or the font grid. Removing bold reloads this font, so it
   * must name the typeface in use.
   */
  private String fontName;
  private Snackbar snackbar;
  /**
   * Text size taken when the second finger touches down. Pinch scaling multiplies this value
   * rather than the current size, so the scale does not compound across MOVE events.
   */
  private float initialTextSize;
  private FontListAdapter fontAdapter;
  private StyledTextAdapter colorAdapter;
  private AlertDialog dialog;
  private String[] fontNames;
  private DisplayMetrics displayMetrics;
  private ImageView menuButton;
  private Button styleButton;
  private Button fontButton;
  private Button sizeDownButton;
  private Button sizeUpButton;
  private LinearLayout toolbar;
  private RelativeLayout bitmapLayer;
  private RelativeLayout textContainer;
  private RelativeLayout borderLayout;
  /**
   * Finger position and container top-left taken on ACTION_DOWN in the bitmap layer. Moves and
   * resizes are offsets from these values.
   */
  private float touchStartX;
  private float touchStartY;
  private int startTop;
  private int startLeft;
  /**
   * Receives UI state changes: underline, shadow and glow toggles, effect clearing and menu
   * actions. It is set through setFocusListener.
   */
  private TextEffectListener focusListener;

  public FEditText(Context context) {
    super(context);
    initViews(context);
  }

  public FEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  /**
   * Inflates the layout into this view, caches the child views, fills the font and effect
   * adapters, and attaches every listener. Defaults are applied last because they write to the
   * textView, editText and textContainer that are found here.
   */
  public void initViews(Context context) {
    // The context is stored first because the adapters, dialogs and listeners below read this
    // field.
    this.context = context;
    LayoutInflater layoutInflater = (LayoutInflater)
                                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(LayoutIds.f_edit_text_view, this);

    displayMetrics = context.getResources().getDisplayMetrics();

    fontAdapter = new FontListAdapter(this.context);

    fontNames = this.context.getResources().getStringArray(ArrayIds.font_names);
    fontAdapter.setTexts(fontNames);

    colorAdapter = new StyledTextAdapter(this.context);
    // colorPresets is already filled here because Java runs instance field initializers before the
    // constructor body that calls initViews.
    colorAdapter.setItems(colorPresets);
    resizeHandle = ((ImageView) findViewById(ViewIds.resize_handle));

    findViewById(ViewIds.btn_close_toolbar).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Closing the toolbar also tells the listener to turn its shadow off. The show-toolbar
        // menu item turns it back on.
        focusListener.setShadowEnabled(false);
        toolbar.setVisibility(View.GONE);
      }
    });
    findViewById(ViewIds.btn_close_color_panel).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        overlayPanel.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
      }
    });
    findViewById(ViewIds.btn_help).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // An indefinite duration keeps the help up until X is pressed. Ten lines keep
        // long help text from being cut at the snackbar's default limit.
        snackbar = Snackbar.make(overlayPanel, context.getString(StringIds.edit_text_help), Snackbar.LENGTH_INDEFINITE);
        TextView snackbarText = ((TextView)
                                  snackbar.getView()
                                  .findViewById(com.google.android.material.R.id.snackbar_text));
        snackbarText.setMaxLines(10);
        // The action dismisses whichever snackbar the field holds. Each help tap replaces the
        // field with a new snackbar.
        snackbar.setAction(" X ", new View.OnClickListener() {
          public void onClick(View view) {
            snackbar.dismiss();
          }
        });
        snackbar.show();

      }
    });

    menuButton = ((ImageView) findViewById(ViewIds.btn_menu));
    Button alignLeftButton = ((Button) findViewById(ViewIds.btn_align_left));
    Button rotateLeftButton = ((Button) findViewById(ViewIds.btn_rotate_left));
    Button rotateRightButton = ((Button) findViewById(ViewIds.btn_rotate_right));
    Button alignRightButton = ((Button) findViewById(ViewIds.btn_align_right));
    Button alignCenterButton = ((Button) findViewById(ViewIds.btn_align_center));
    Button boldButton = ((Button) findViewById(ViewIds.btn_bold));
    Button stickerButton = ((Button) findViewById(ViewIds.btn_shadow));
    Button colorButton = ((Button) findViewById(ViewIds.btn_effects));
    styleButton = ((Button) findViewById(ViewIds.btn_color));
    fontButton = ((Button) findViewById(ViewIds.btn_font));
    sizeDownButton = ((Button) findViewById(ViewIds.btn_size_down));
    sizeUpButton = ((Button) findViewById(ViewIds.btn_size_up));
    editText = ((EditText) findViewById(ViewIds.edit_text));
    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action commits the edit and restores the box controls. Returning false
        // still lets the editor run its default handling for the action.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          commitEditText();
          setEditorVisible(true);
          Log.i("ContentValues", "Here you can write the code");
        }
        return false;
      }
    });
    textView = ((TextView) findViewById(ViewIds.text_view));
    bitmapLayer = ((RelativeLayout) findViewById(ViewIds.bitmap_layer));
    textContainer = ((RelativeLayout) findViewById(ViewIds.text_container));
    borderLayout = ((RelativeLayout) findViewById(ViewIds.border_layout));
    final ColorPickerView colorPickerView =
      ((ColorPickerView) findViewById(ViewIds.color_picker));
    overlayPanel = ((RelativeLayout) findViewById(ViewIds.color_panel));
    borderLayout.setBackgroundResource(DrawableIds.text_border);

    toolbar = ((LinearLayout) findViewById(ViewIds.toolbar));
    // An empty click listener makes the toolbar clickable, so taps on its background stop there
    // instead of reaching the views beneath.
    toolbar.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
      }
    });

    stickerButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Toggle. With no shadow, any effect is removed and shadow type 4 is applied. With a
        // shadow set, type -1 clears it. applyShadowType also resets appliedEffect.
        if (shadowType == -1) {
          appliedEffect = -1;
          TheApp.getTextStyler().removeEffect(FEditText.this, appliedEffect);
          applyShadowType(4);
          return;
        }
        applyShadowType(-1);
      }
    });
    colorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(LayoutIds.grid_dialog, null);
        GridView gridView = ((GridView)
                                  view.findViewById(ViewIds.grid_view));
        // The grid previews each preset against the current text color.
        colorAdapter.setFillColor(textColor);
        gridView.setAdapter(colorAdapter);
        gridView.setOnItemClickListener(colorItemListener);
        // The dialog is kept in a field so colorItemListener can dismiss it after a pick.
        dialog = DialogHelper.show(context, view, null, "");
      }
    });
    alignLeftButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      }
    });
    alignRightButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
      }
    });
    alignCenterButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        textView.setGravity(Gravity.CENTER);
        editText.setGravity(Gravity.CENTER);
      }
    });
    // Holding a rotate button keeps rotating the text until it is released
    rotateRightButton.setOnTouchListener(new View.OnTouchListener() {
      // Each rotate listener has its own Handler. Its runnable reposts itself every 200 ms until
      // removeCallbacks stops it.
      Handler rotationHandler = new Handler();
      Runnable increaseRotation = new Runnable()
      {
        public void run()
        {
          textContainer.animate().rotationBy(10.0f);
          rotationHandler.postDelayed(this, 200L);
        }
      };

      public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
        default:
          break;
        case MotionEvent.ACTION_CANCEL:
          rotationHandler.removeCallbacks(increaseRotation);
          break;
        case MotionEvent.ACTION_DOWN:
          // The first step waits 300 ms. A quick tap therefore gets only the 2 degree nudge on
          // release. A hold of about 650 ms turns 10 degrees at 300 ms, 10 more at 500 ms, then 2
          // on release, for 22 degrees.
          rotationHandler.postDelayed(increaseRotation, 300L);
          break;
        case MotionEvent.ACTION_UP:
          rotationHandler.removeCallbacks(increaseRotation);
          textContainer.animate().rotationBy(2.0f);
        }
        // Returning false leaves the button's own touch handling in place.
        return false;
      }
    });
    // Same as the right button but with negative angles, so holding turns the box
    // counter-clockwise.
    rotateLeftButton.setOnTouchListener(new View.OnTouchListener() {
      Handler rotationHandler = new Handler();
      Runnable decreaseRotation = new Runnable()
      {
        public void run()
        {
          textContainer.animate().rotationBy(-10.0f);
          rotationHandler.postDelayed(this, 200L);
        }
      };

      public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
        default:
          break;
        case MotionEvent.ACTION_CANCEL:
          rotationHandler.removeCallbacks(decreaseRotation);
          break;
        case MotionEvent.ACTION_DOWN:
          rotationHandler.postDelayed(decreaseRotation, 300L);
          break;
        case MotionEvent.ACTION_UP:
          rotationHandler.removeCallbacks(decreaseRotation);
          textContainer.animate().rotationBy(-2.0f);
        }
        return false;
      }
    });
    menuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PopupMenu popupMenu = new PopupMenu(context, menuButton);
        Menu menu = popupMenu.getMenu();
        PopupMenuHelper.showIcons(popupMenu);
        popupMenu.getMenuInflater().inflate(MenuIds.f_edit_text_menu, menu);
        // Paste is hidden until a color has been copied into preferences, because pasting parses
        // that stored string as an int.
        if (TheApp.getPrefs()
            .getString("pref_copied_color", "")
            .isEmpty()) {
          menu.findItem(ViewIds.menu_paste_color)
          .setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(menuListener);
        popupMenu.show();
        // Opening the menu also reports this box to the listener with the flag set.
        if (focusListener != null) {
          focusListener.applyWithFlag(FEditText.this, true);
        }
      }
    });
    styleButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Opening the color panel hides the toolbar and raises the panel above its sibling views.
        // The listener turns its glow on.
        toolbar.setVisibility(View.GONE);
        overlayPanel.setVisibility(View.VISIBLE);
        overlayPanel.bringToFront();
        focusListener.setGlowEnabled(true);
      }
    });
    fontButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(LayoutIds.grid_dialog, null);
        GridView gridView = ((GridView)
                                  view.findViewById(ViewIds.grid_view));
        // The adapter previews each font using the box's current text, size and gravity.
        fontAdapter.setFontName(textView.getText()
                                .toString());
        fontAdapter.setTextSize(textSize);
        fontAdapter.setGravity(textView.getGravity());
        gridView.setAdapter(fontAdapter);
        gridView.setOnItemClickListener(fontItemListener);
        dialog = DialogHelper.show(context, view, null, "");
      }
    });
    boldButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Bold toggle. If the text is already bold, reapplying fontName loads the plain typeface.
        // Otherwise the current typeface gets the bold style. editText takes textView's typeface
        // so both views match.
        if (textView.getTypeface()
            .isBold()) {
          setFontName(fontName);
          return;
        }
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        editText.setTypeface(textView.getTypeface(), Typeface.BOLD);
      }
    });
    sizeDownButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // The buttons step the size by 1 within 5 to 500. At 5 the down button does nothing, and
        // at 500 the up button does nothing.
        if (textSize > 5.0F) {
          textSize -= 1.0F;
          applyTextSize(textSize);
        }
      }
    });
    sizeUpButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (textSize < 500.0F) {
          textSize += 1.0F;
          applyTextSize(textSize);
        }
      }
    });
    // Tapping the edit field sets the listener's underline. It then hides the toolbar, because
    // setToolbarVisible(true) hides it.
    editText.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        focusListener.setUnderline(true);
        setToolbarVisible(true);
      }
    });
    colorPickerView.setOnColorChangedListener(new ColorChangeListener()
    {
      @Override
      public void onColorChanged(int color)
      {
        setTextColor(color);
      }

      @Override
      public void onTouchReleased()
      {
        // When the picker is released, the bitmap shader is removed unless appliedEffect is -1, 4,
        // 5 or 6. For any other effect, the picked solid color then shows instead of the shader.
        if ((appliedEffect != -1) && (appliedEffect != 4) && (appliedEffect != 5) && (appliedEffect != 6))
        {
          setShader(null);
        }
      }
    });
    resizeHandle.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View view, MotionEvent event) {
        // The flag stays set until ACTION_UP in the bitmap layer clears it. Returning false leaves
        // the event unconsumed by this listener.
        resizeTouched = true;
        return false;
      }
    });
    // touchMode 1 moves the text box, touchMode 2 resizes it from the handle
    textContainer.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View view, MotionEvent event) {
        // A touch that began on the resize handle selects resize mode. Any other touch on the
        // container selects move mode. The bitmap layer reads the mode on its ACTION_DOWN.
        if (resizeTouched) {
          touchMode = 2;
          return false;
        }
        touchMode = 1;
        return false;
      }
    });
    bitmapLayer.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View view, MotionEvent event) {
        // While locked, the layer ignores every gesture.
        if (locked) {
          return false;
        }
        // Masking removes the pointer index. POINTER_UP is a non-final pointer going up.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        default:
          return false;
        case MotionEvent.ACTION_POINTER_DOWN:
          // Second finger down: take the finger distance, text size, box size, box rotation and
          // finger angle. MOVE then works from changes relative to these values.
          pinching = true;
          initialPinchDistance = getPinchDistance(event);
          initialTextSize = textSize;
          initialHeight = textContainer.getHeight();
          initialWidth = textContainer.getWidth();
          initialRotation = textContainer.getRotation();
          initialAngle = getRotationAngle(event);
          return false;
        case MotionEvent.ACTION_POINTER_UP:
          // Lifting one of several fingers ends the pinch and clears the mode. The remaining
          // finger moves nothing until a new ACTION_DOWN sets a start point.
          pinching = false;
          touchMode = 0;
          return false;
        case MotionEvent.ACTION_UP:
          pinching = false;
          touchMode = 0;
          // Full release resets all gesture state, including the handle flag, and asks the
          // listener to clear effects.
          resizeTouched = false;
          if (focusListener != null) {
            focusListener.clearEffects();
          }
          return false;
        case MotionEvent.ACTION_MOVE:
          if (pinching) {
            // Pinch handling needs exactly two pointers. With three or more, MOVE events change
            // nothing.
            if (event.getPointerCount() == 2) {
              float f = getPinchDistance(event);
              // Size changes only while the fingers are more than 10 px apart. Scale is current
              // distance over initial distance: fingers going from 200 px to 300 px with an
              // initial size of 20 gives 1.5 and size 30.
              if (f > 10.0F) {
                f = f / initialPinchDistance;
                textSize = (initialTextSize * f);
                Log.v("ContentValues", "layoutClipartViewBoundary ACTION_MOVE scale " + f + ", mfltInitialDist " + initialPinchDistance + ", mfltTextSize " + textSize);
                applyTextSize(textSize);
              }
              // Rotation is the start rotation plus how far the finger line has turned. For
              // example, a box at 15 degrees with the fingers turned from 30 to 50 degrees ends at
              // 35 degrees.
              textContainer.setRotation(initialRotation + getRotationAngle(event) - initialAngle);
            }
          }
          else
          {
            switch (touchMode) {
            default:
              break;
            case 2:
              // Project the finger movement onto the rotated box axes
              float dy = event.getY() - touchStartY;
              float dx = event.getX() - touchStartX;
              // Worked example: at 90 degrees of rotation, sin is -1 and cos is 0, so height
              // becomes initialHeight minus dx and width becomes initialWidth plus dy.
              double angle = -Math.PI * textContainer.getRotation() / 180.0D;
              double sin = Math.sin(angle);
              double cos = Math.cos(angle);
              float height = initialHeight + (float)(sin * dx + cos * dy);
              float width = initialWidth + (float)(cos * dx - sin * dy);
              // A size under 75 dp tall or 50 dp wide is skipped, so the box keeps the last size
              // that was accepted.
              if ((height > dpToPx(75.0F)) && (width > dpToPx(50.0F)))
              {
                setControlSize(height, width);
              }
              break;

            case 1:
              // Position is the start margin plus the finger's displacement. With start top 100
              // and the finger moved from y 40 to y 70, top becomes 130.
              setControlPosition(startTop + (int) event.getY() - touchStartY, startLeft + (int) event.getX() - touchStartX);
              break;
            }
          }
          // Returning true for every MOVE keeps the gesture with this layer.
          return true;
        case MotionEvent.ACTION_DOWN:
          // The container listener must already have set touchMode for this DOWN to start a move
          // or resize. Returning true then keeps the following MOVE and UP events coming to this
          // layer.
          if (touchMode > 0) {
            startTop = textContainer.getTop();
            startLeft = textContainer.getLeft();
            initialHeight = textContainer.getHeight();
            initialWidth = textContainer.getWidth();
            touchStartX = event.getX();
            touchStartY = event.getY();
            return true;
          }
          // A touch with no mode set clears effects through the listener and returns false, so the
          // layer takes no part in that gesture.
          if (focusListener != null) {
            focusListener.clearEffects();
          }
          return false;
        }
      }
    });
    textView.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View view, MotionEvent event) {
        // Touching the displayed text, when not locked, shows the editing chrome and reports this
        // box to the listener.
        if ((event.getAction() == MotionEvent.ACTION_DOWN) && (!locked)) {
          setFocused(true);
          if (focusListener != null) {
            focusListener.applyWithFlag(FEditText.this, true);
          }
        }
        return false;
      }
    });
    initDefaults();
  }

  /**
   * Loads the font through FontLoader and applies it to both views. Because this typeface is
   * plain, calling it also removes bold.
   */
  public void setFontName(String fontName) {
    this.fontName = fontName;
    typeface = FontLoader.load(context, fontName);

    textView.setTypeface(typeface);
    editText.setTypeface(typeface);
  }

  /**
   * Passing false reloads fontName's typeface, which drops bold.
   */
  public void setBold(boolean bold) {
    if (bold) {
      textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
      editText.setTypeface(textView.getTypeface(), Typeface.BOLD);
      return;
    }
    setFontName(fontName);
  }

  public void setAlignment(int alignment) {
    textView.setGravity(alignment);
    editText.setGravity(alignment);
  }

  public int getAlignment() {
    return textView.getGravity();
  }

  public int getControlHeight() {
    return textContainer.getHeight();
  }

  public int getControlLeft() {
    return textContainer.getLeft();
  }

  private void applyEffectDelayed() {
    // Runs 100 ms later and reads appliedEffect at that moment, not when the task was posted. A
    // value of -1 removes the effect.
    handler.postDelayed(new Runnable()
    {
      public void run() {
        if (-1 != appliedEffect) {
          TheApp.getTextStyler().applyEffect(FEditText.this, appliedEffect);
        }
        else {
          TheApp.getTextStyler().removeEffect(FEditText.this, appliedEffect);
        }
      }
    }, 100L);
  }

  /**
   * Applies the size to both views. When a shadow is set, an effect pass is posted and
   * applyShadowType runs again with the same type. Because applyShadowType sets appliedEffect to
   * -1, the later pass calls removeEffect.
   */
  private void applyTextSize(float size) {
    textView.setTextSize(size);
    editText.setTextSize(size);
    if (shadowType != -1) {
      applyEffectDelayed();
    }
    if (shadowType != -1) {
      applyShadowType(shadowType);
    }
  }

  public int getControlTop() {
    return textContainer.getTop();
  }

  public int getControlWidth() {
    return textContainer.getWidth();
  }

  private void commitEditText()
  {
    // Acts only while editing, so a second call does nothing. The field's text replaces the shown
    // text, then the keyboard is hidden using the field's window token.
    if (editText.getVisibility() == View.VISIBLE)
    {
      editText.setVisibility(View.GONE);
      textView.setVisibility(View.VISIBLE);
      textView.setText(editText.getText().toString());
      ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
      .hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
  }

  /**
   * Back commits any edit and restores the box controls. Every other key goes on
   * to the input method and the edit field.
   */
  @Override
  public boolean dispatchKeyEventPreIme(KeyEvent event)
  {
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
    {
      commitEditText();
      setEditorVisible(true);
      return true;
    }
    return super.dispatchKeyEventPreIme(event);
  }

  public String getText() {
    return textView.getText().toString();
  }

  public Bitmap getTextAsBitmap()
  {
    // Destroying the old cache first forces a fresh snapshot of the layer. The returned bitmap
    // belongs to the view's drawing cache.
    bitmapLayer.destroyDrawingCache();
    bitmapLayer.setDrawingCacheEnabled(true);
    return bitmapLayer.getDrawingCache();
  }

  public int getTextBoxHeight() {
    return textView.getHeight();
  }

  public float getTextRotation() {
    return textContainer.getRotation();
  }

  public int getTextTop()
  {
    Rect lineBounds = new Rect();
    textView.getLineBounds(0, lineBounds);
    // The result is the border's top in the container's parent: the container's top plus the
    // border's offset inside it.
    return textContainer.getTop() + borderLayout.getTop();
  }

  private void initDefaults()
  {
    // Centers the box using its current layout size, then sets the default color, size 20,
    // centered gravity and the starting font.
    setPosition(1);
    setTextColor(Color.parseColor("#FFEEEEEE"));
    setTextSize(20.0F);
    setAlignment(Gravity.CENTER);

    setFontName("cursive 1.ttf");
  }

  public boolean isTextBold()
  {
    return textView.getTypeface().isBold();
  }

  public boolean isResizeHandleVisible()
  {
    return resizeHandle.getVisibility() == View.VISIBLE;
  }

  private int dpToPx(float dp)
  {
    // Example: at density 2.75, 75 dp is 206.25, which rounds to 206 px.
    return Math.round(dp * this.displayMetrics.density);
  }

  public void setControlPosition(float top, float left)
  {
    // Position is stored as top and left margins. The cast requires textContainer's params to be
    // RelativeLayout.LayoutParams, and setLayoutParams triggers a new layout.
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)textContainer.getLayoutParams();
    layoutParams.topMargin = ((int)top);
    layoutParams.leftMargin = ((int)left);
    textContainer.setLayoutParams(layoutParams);
  }

  public void setTextShadow(float radius, float dx, float dy, int color)
  {
    editText.setShadowLayer(radius, dx, dy, color);
    textView.setShadowLayer(radius, dx, dy, color);
  }

  /**
   * Floats are truncated to whole pixels before they become the layout height and width.
   */
  public void setControlSize(float height, float width)
  {
    RelativeLayout.LayoutParams layoutParams =
      (RelativeLayout.LayoutParams)textContainer.getLayoutParams();
    layoutParams.height = ((int)height);
    layoutParams.width = ((int)width);
    textContainer.setLayoutParams(layoutParams);
  }

  /**
   * true shows the border, the resize handle and the fading-in menu button. false removes the
   * border background and hides the handle and button, as during typing.
   */
  private void setEditorVisible(boolean visible)
  {
    if (visible)
    {
      borderLayout.setBackgroundResource(DrawableIds.text_border);
      resizeHandle.setVisibility(View.VISIBLE);
      menuButton.setVisibility(View.VISIBLE);
      menuButton.startAnimation(BradeTraSliderActivity.fadeInAnimation);
      return;
    }
    borderLayout.setBackgroundResource(0);
    resizeHandle.setVisibility(View.GONE);
    menuButton.setVisibility(View.GONE);
  }

  private float getRotationAngle(MotionEvent event)
  {
    // Angle of the line from pointer 1 to pointer 0, in degrees from atan2, so it falls between
    // -180 and 180. It needs at least two pointers.
    double dx = event.getX(0) - event.getX(1);
    double dy = event.getY(0) - event.getY(1);
    return (float)Math.toDegrees(Math.atan2(dy, dx));
  }

  private float getPinchDistance(MotionEvent event)
  {
    // Straight-line distance between the first two pointers, in pixels.
    float dx = event.getX(0) - event.getX(1);
    float dy = event.getY(0) - event.getY(1);
    return (float)Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Losing focus also hides the toolbar, since setToolbarVisible(true) hides it. It then closes
   * the color panel and commits any edit in progress.
   */
  public void setFocused(boolean isFocused) {
    setEditorVisible(isFocused);
    if (!isFocused)
    {
      setToolbarVisible(true);
      overlayPanel.setVisibility(View.GONE);
      commitEditText();
    }
  }

  public void setFocusListener(TextEffectListener effectListener)
  {
    focusListener = effectListener;
  }

  /**
   * Uses screen pixels from displayMetrics. 0 puts a 200 by 75 dp box 5 dp from the top-left. 2
   * puts it near the bottom-right, 95 dp up and 220 dp in. 1 centers the current size: a width of
   * 600 on a 1080 px screen gives left 240. Other values do nothing.
   */
  public void setPosition(int position)
  {
    switch (position)
    {
      case 0:
        setControlPosition(dpToPx(5.0F), dpToPx(5.0F));
        setControlSize(dpToPx(75.0F), dpToPx(200.0F));
        return;
      case 2:
        setControlPosition(this.displayMetrics.heightPixels - dpToPx(95.0F),
                           this.displayMetrics.widthPixels - dpToPx(220.0F));
        setControlSize(dpToPx(75.0F), dpToPx(200.0F));
        return;
      case 1:
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)textContainer.getLayoutParams();
        setControlPosition((this.displayMetrics.heightPixels - layoutParams.height) / 2,
                           (this.displayMetrics.widthPixels - layoutParams.width) / 2);
        return;
    }
  }

  public void setShader(BitmapShader bs)
  {
    // The same shader goes on both paints, and null removes it from both.
    editText.getPaint().setShader(bs);
    textView.getPaint().setShader(bs);
  }

  public void setText(String text)
  {
    if (editText.getVisibility() == View.VISIBLE)
    {
      // While editing, the text replaces the selection or is inserted at the cursor. A reversed
      // selection such as 5 to 2 is replaced as 2 to 5, and a missing selection of -1 counts as 0.
      int startSelection = Math.max(editText.getSelectionStart(), 0);
      int endSelection = Math.max(editText.getSelectionEnd(), 0);
      editText.getText()
      .replace(Math.min(startSelection, endSelection),
               Math.max(startSelection, endSelection),
               text,
               0,
               text.length());
      textView.setText(editText.getText().toString());
      return;
    }
    textView.setText(text);
    editText.setText(text);
  }

  public void setTextColor(int color)
  {
    // textColor is updated before the styler is notified, so reading getTextColor during that call
    // already returns the new color.
    textColor = color;
    TheApp.getTextStyler().onTextColorChanged(this);
    textView.setTextColor(color);
    editText.setTextColor(color);
  }

  public void setTextRotation(float rotation) {
    textContainer.setRotation(rotation);
  }

  public void setTextSize(float size)
  {
    // Unlike applyTextSize, this also stores the size, which getTextSize and the size buttons
    // read.
    textSize = size;
    applyTextSize(size);
  }

  public void clearTextShadow() {
    editText.getPaint().clearShadowLayer();
    textView.getPaint().clearShadowLayer();
  }

  /**
   * Returns true when back was handled here. It closes the color panel first, returning to the
   * toolbar; if the panel is closed, it hides the toolbar. false means neither was open.
   */
  public boolean handleBackPressed()
  {
    if (overlayPanel.getVisibility() == View.VISIBLE)
    {
      overlayPanel.setVisibility(View.GONE);
      toolbar.setVisibility(View.VISIBLE);
      return true;
    }
    if (toolbar.getVisibility() == View.VISIBLE)
    {
      focusListener.setShadowEnabled(false);
      toolbar.setVisibility(View.GONE);
      return true;
    }
    return false;
  }

  /**
   * true hides the toolbar and false shows it.
   */
  public void setToolbarVisible(boolean flag) {
    if (flag) {
      toolbar.setVisibility(View.GONE);
    } else {
      toolbar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * 0 means no drag, 1 means move and 2 means resize. The container listener sets it, and lifting
   * fingers resets it to 0.
   */
  private int touchMode = 0;
  /**
   * Set by any touch on the resize handle and cleared by ACTION_UP in the bitmap layer.
   */
  private boolean resizeTouched = false;
  private boolean pinching = false;
  private ImageView resizeHandle = null;
  /**
   * Gesture snapshot values. They are overwritten on ACTION_DOWN or ACTION_POINTER_DOWN before
   * MOVE reads them.
   */
  private float initialPinchDistance = 1.0f;
  private float initialHeight = 1.0f;
  private float initialWidth = 1.0f;
  private float initialRotation = 0.0f;
  private float initialAngle = 0.0f;
  private TextView textView = null;
  private EditText editText = null;
  /**
   * Current solid text color. Copy and paste store it as a decimal string, so 0xFFEEEEEE becomes
   * "-1118482".
   */
  private int textColor = Color.GRAY;
  private float textSize = 20.0f;
  private Typeface typeface = null;
  private Context context = null;
  /**
   * When true, the bitmap layer and the text view ignore touches.
   */
  private boolean locked = false;
  /**
   * Effect id taken from a colorPresets entry, or -1 for no effect.
   */
  private int appliedEffect = -1;
  private AdapterView.OnItemClickListener fontItemListener = new AdapterView.OnItemClickListener()
  {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      fontName = "";
      // An empty name falls back to Typeface.DEFAULT. Any other name is loaded from the Fonts
      // asset folder directly, not through FontLoader.
      fontName = fontNames[position];
      typeface = Typeface.DEFAULT;
      if (!fontName.isEmpty()) {
        typeface = Typeface.createFromAsset(context.getAssets(), "Fonts/" + fontName);
      }
      textView.setTypeface(typeface);
      editText.setTypeface(typeface);

      // The dialog is the font grid opened by fontButton.
      dialog.dismiss();
    }
  };
  /**
   * Each entry's start value is the effect id passed to applyEffect, and its color is used by the
   * grid adapter.
   */
  private TextRange[] colorPresets =
  {
    new TextRange("Gold Paint", 0, Color.rgb(128, 0, 0)),
    new TextRange("Silver Paint", 2, Color.rgb(48, 34, 68)),
    new TextRange("Diamond Coat", 3, Color.rgb(34, 48, 68)),
    new TextRange("Engrave", 4, Color.rgb(105, 105, 105)),
    new TextRange("Chocolate Cream", 5, Color.parseColor("#261305")),
    new TextRange("Vanilla Cake Cream", 6, Color.rgb(255, 250, 240)),
    new TextRange("Strawberry", 7, Color.rgb(250, 232, 235)),
    new TextRange("Dark Wood", 12, Color.rgb(130, 100, 75)),
    new TextRange("Light Wood", 13, Color.rgb(68, 48, 34)),
    new TextRange("Pine Wood", 11, Color.rgb(68, 48, 34)),
    new TextRange("Paper", 21, Color.rgb(255, 250, 240)),
    new TextRange("Leather", 14, Color.rgb(255, 250, 240)),
    new TextRange("Sky", 8, Color.rgb(68, 48, 34)),
    new TextRange("Pool Water", 9, Color.rgb(68, 48, 34)),
    new TextRange("Ice", 10, Color.rgb(68, 48, 34)),
    new TextRange("Colored Tile", 19, Color.rgb(255, 250, 240)),
    new TextRange("Slate", 15, Color.rgb(255, 250, 240)),
    new TextRange("Granite", 17, Color.rgb(255, 250, 240)),
    new TextRange("Rock", 18, Color.rgb(255, 250, 240)),
    new TextRange("Dried Mud", 20, Color.rgb(255, 250, 240))
  };
  private AdapterView.OnItemClickListener colorItemListener = new AdapterView.OnItemClickListener()
  {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The chosen preset's start value becomes the effect, and applyEffect clears any shadow.
      appliedEffect = colorPresets[position].start;
      applyEffect(appliedEffect);

      dialog.dismiss();
    }
  };
  /**
   * Shadow type, or -1 for none. applyEffect and applyShadowType keep it exclusive with
   * appliedEffect.
   */
  private int shadowType = -1;
  private PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener()
  {
    public boolean onMenuItemClick(MenuItem item) {
      int itemId = item.getItemId();

      // Edit mode swaps the label for the field and copies over the text, size and typeface. With
      // no effect the plain color is set; otherwise the effect is reapplied after the delay so it
      // reaches the field, which is now visible.
      if (itemId == ViewIds.menu_edit_text) {
        setToolbarVisible(true);
        setEditorVisible(false);
        editText.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
        editText.setText(textView.getText().toString());
        editText.setTextSize(textSize);
        editText.setTypeface(typeface);
        if (appliedEffect == -1) {
          editText.setTextColor(textColor);
        } else {
          applyEffectDelayed();
        }
        InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard, then focuses the field so typing goes there.
        inputMethodManager.toggleSoftInputFromWindow(editText.getWindowToken(), 0, 0);
        editText.requestFocus();
        focusListener.setUnderline(true);
      } else if (itemId == ViewIds.menu_show_toolbar) {
        focusListener.setShadowEnabled(true);
        setToolbarVisible(false);
      } else if (itemId == ViewIds.menu_copy_color) {
        TheApp.getPrefs().putString("pref_copied_color", "" + textColor);
      } else if (itemId == ViewIds.menu_paste_color) {
        String copiedColor = TheApp.getPrefs().getString("pref_copied_color", "");
        // This item is only visible when the stored string is non-empty. It parses the int that
        // the copy item wrote.
        textColor = Integer.parseInt(copiedColor);
        setTextColor(textColor);
      } else if (itemId == ViewIds.menu_apply_default) {
        focusListener.applyDefault();
      } else if (itemId == ViewIds.menu_apply_to_edit_text) {
        focusListener.applyToEditText(FEditText.this);
      } else if (itemId == ViewIds.menu_refresh_edit_text) {
        focusListener.refreshEditText(FEditText.this);
      }
      // Every item counts as handled, including ids that match no branch.
      return true;
    }
  };

  public void applyEffect(int effect)
  {
    // Sets the effect and clears the shadow before the delayed styler call, so the two are never
    // applied together.
    appliedEffect = effect;
    shadowType = -1;
    applyEffectDelayed();
  }

  public int getAppliedEffect()
  {
    return appliedEffect;
  }

  public String getFontName()
  {
    return fontName;
  }

  public int getShadowType()
  {
    return shadowType;
  }

  public int getTextColor()
  {
    return textColor;
  }

  public float getTextSize()
  {
    return textSize;
  }

  public void setLocked(boolean locked)
  {
    this.locked = locked;
  }

  public void applyShadowType(int type) {
    // Counterpart of applyEffect: clears the effect and applies the shadow immediately rather than
    // after a delay.
    appliedEffect = -1;
    shadowType = type;
    TheApp.getTextStyler().applyShadow(this, shadowType);
  }

  /**
   * Created during instance initialization, so it posts to the looper of the thread that builds
   * the view.
   */
  Handler handler = new Handler();
}

/*
 * Loads an image from bytes into a mutable bitmap fitted to the view and lets the user mark it up
 * by touch with freehand strokes, circles, crosses or text. onSizeChanged records the view size
 * and calls initPaint, which decodes and scales the bitmap, wraps it in a Canvas and builds the
 * Paint. The style setters and colorChanged rebuild the Paint through initDrawingType. Finished
 * marks are drawn straight into the bitmap, while onDraw shows the bitmap plus the stroke still in
 * progress. The changed flag records whether anything was drawn since initPaint, and getBitmap
 * hands back the edited image.
 */
package cydania.g360.gui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import cydania.g360.activities.ActMoment;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.gui.dialog.ColorPickerDialog;
import cydania.g360.gui.dialog.PickerDialogHandler;

/**
 * Implementing the color picker's listener lets a picked color reach the Paint at once through
 * colorChanged.
 */
public class MyDrawView extends View implements
        ColorPickerDialog.OnColorChangedListener {

    /**
     * The mode picks the branch onTouchEvent takes; a value other than these four makes touches
     * draw nothing.
     */
    public static final int MODE_STROKE = 1;
    public static final int MODE_CIRCLE = 2;
    public static final int MODE_CROSS = 3;
    public static final int MODE_TEXT = 4;

    /**
     * Path styles only matter in MODE_STROKE; initDrawingType treats any unknown value as a solid
     * line.
     */
    public static final int PATHSTYLE_LINE = 1;
    public static final int PATHSTYLE_DOTTED = 2;
    public static final int PATHSTYLE_DASHED = 3;
    public static final int PATHSTYLE_DOTTED_AND_DASHED = 4;

    /**
     * These sizes go through MapHelper.getDpiFromPixel before they become the Paint's text size.
     */
    public static final int TEXTSIZE_SMALL = 16;
    public static final int TEXTSIZE_MEDIUM = 24;
    public static final int TEXTSIZE_LARGE = 32;

    private int mode;
    private int pathStyle;
    private int textSize;
    private boolean changed;
    /**
     * Only read by initPaint, so it must be set before the view is sized to have any effect.
     */
    private boolean stretchToFullSize;
    private boolean boldText;
    private boolean italianText;

    private Bitmap imageBitmap;

    private Paint mPaint;
    /**
     * mCanvas draws into imageBitmap itself, so anything drawn on it is permanent; mPath holds
     * only the freehand stroke being dragged.
     */
    private Canvas mCanvas;
    private Path mPath;
    /**
     * Last accepted touch point, used as the control point of the next curve segment.
     */
    private float mX, mY;

    private int currentColor;
    private String currentText;
    private byte[] imageData;
    /**
     * Filled in by onSizeChanged and zero until then, so initPaint must not run before the view
     * has been sized.
     */
    private int w, maxHeight;

    /**
     * Minimum movement in pixels, on either axis, before a move event extends the stroke.
     */
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * Only stores settings; decoding waits for initPaint, with a solid line, small text and red as
     * defaults.
     */
    public MyDrawView(Context context, byte[] imageData, int mode) {
        super(context);
        this.imageData = imageData;
        this.mode = mode;
        this.pathStyle = PATHSTYLE_LINE;
        this.textSize = TEXTSIZE_SMALL;
        this.currentColor = Color.RED;
    }

    public void setStretchToFullSize(boolean stretchToFullSize) {
        this.stretchToFullSize = stretchToFullSize;
    }

    /**
     * Re-decodes from the original bytes each time, so any earlier marks are thrown away whenever
     * the view is resized.
     */
    public void initPaint() {
        this.changed = false;
        imageBitmap = BitmapFactory.decodeByteArray(imageData, 0,
                imageData.length);
        // A Canvas can only draw into a mutable bitmap, so an immutable decode result is copied
        // first.
        if (!imageBitmap.isMutable()) {
            imageBitmap = imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        int bWidth = imageBitmap.getWidth();
        int bHeight = imageBitmap.getHeight();
        // Wider images are shrunk to the view width with their aspect ratio kept, e.g. 2000x1000
        // into w=1080 gives ratio 2.0 and 1080x540.
        if (bWidth > w) {
            double ratio = (double) bWidth / bHeight;
            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, w,
                    (int) (w / ratio), false);
            bWidth = imageBitmap.getWidth();
            bHeight = imageBitmap.getHeight();
        } else if (stretchToFullSize) {
            double ratio = (double) bWidth / bHeight;
            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, w,
                    (int) (w / ratio), false);
            bWidth = imageBitmap.getWidth();
            bHeight = imageBitmap.getHeight();
        }

        // prüfen ob höhe überschritten wurde
        if (bHeight > maxHeight) {
            double ratio = (double) bHeight / bWidth;
            imageBitmap = Bitmap.createScaledBitmap(imageBitmap,
                    (int) (maxHeight / ratio), maxHeight, false);
        }

        mCanvas = new Canvas(imageBitmap);
        mPath = new Path();

        initDrawingType();

        setDrawingCacheEnabled(true);
    }

    /**
     * Builds a fresh Paint from the current fields. Every setter here calls it except setColor.
     */
    public void initDrawingType() {
        // init paint
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(currentColor);

        // Text is filled so its glyphs look solid; the other modes draw outlines.
        if (mode == MODE_TEXT) {
            mPaint.setStyle(Paint.Style.FILL);
        } else {
            mPaint.setStyle(Paint.Style.STROKE);
        }

        if (mode == MODE_STROKE) {
            switch (this.pathStyle) {
                // Intervals alternate on and off lengths in pixels: 15 on and 10 off here, 5 and 5
                // for dotted, and 15, 5, 5, 5 for dot-dash.
                case PATHSTYLE_DASHED:
                    mPaint.setPathEffect(new DashPathEffect(new float[]{15, 10,
                            15, 10}, 0));
                    break;
                case PATHSTYLE_DOTTED:
                    mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5,
                            5}, 0));
                    break;
                case PATHSTYLE_DOTTED_AND_DASHED:
                    mPaint.setPathEffect(new DashPathEffect(new float[]{15, 5, 5,
                            5}, 0));
                    break;
                case PATHSTYLE_LINE:
                default:
                    mPaint.setPathEffect(null);
                    break;
            }
        } else {
            mPaint.setPathEffect(null);
        }

        if (italianText && boldText) {
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT,
                    Typeface.BOLD_ITALIC));
        } else if (italianText) {
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        } else if (boldText) {
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        } else {
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        }

        mPaint.setStrokeJoin(Paint.Join.MITER);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        // Stroke width is 2 for text and 5 for strokes, circles and crosses.
        mPaint.setStrokeWidth(mode == MODE_TEXT ? 2 : 5);
        mPaint.setTextSize(MapHelper.getDpiFromPixel(getContext(), textSize));

    }

    public void setMode(int mode) {
        this.mode = mode;
        initDrawingType();
    }

    public int getMode() {
        return this.mode;
    }

    public void setPathStyle(int pathStyle) {
        this.pathStyle = pathStyle;
        initDrawingType();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        initDrawingType();
    }

    /**
     * Only stores the color; it reaches the Paint the next time initDrawingType runs.
     */
    public void setColor(int color) {
        this.currentColor = color;
    }

    public int getColor() {
        return currentColor;
    }

    public void setBoldText(boolean boldText) {
        this.boldText = boldText;
        initDrawingType();
    }

    public void setItalianText(boolean italianText) {
        this.italianText = italianText;
        initDrawingType();
    }

    public boolean isBoldText() {
        return this.boldText;
    }

    public boolean isItalianText() {
        return this.italianText;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.w = w;
        this.maxHeight = h;
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The finished marks are already inside imageBitmap, so only the live path needs drawing
        // on top.
        canvas.drawBitmap(imageBitmap, 0, 0, null);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Starts a new stroke, dropping any leftover path.
     */
    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Small jitter is skipped without moving mX/mY, e.g. from (10,10) a move to (12,13) has dx
        // 2 and dy 3, both under 4, so the next move is measured from (10,10) again.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves toward the midpoint, with the previous point as control, so the stroke comes
            // out smooth instead of jagged.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        // Closes the stroke at the last point, copies it into the bitmap and clears it so onDraw
        // does not draw it twice.
        mPath.lineTo(mX, mY);
        mCanvas.drawPath(mPath, mPaint);
        mPath.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final float x = event.getX();
        final float y = event.getY();

        if (mode == MODE_STROKE) {
            // Strokes follow the whole gesture; the other modes act only when the finger lifts.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    changed = true;
                    break;
            }
        } else if (mode == MODE_CIRCLE) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A circle of radius 20 pixels centred on the lift point.
                mCanvas.drawCircle(x, y, 20, mPaint);
                invalidate();
                changed = true;
            }
        } else if (mode == MODE_CROSS) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Two diagonals forming an X that spans 40 pixels each way around the lift point.
                mCanvas.drawLine(x - 20, y - 20, x + 20, y + 20, mPaint);
                mCanvas.drawLine(x - 20, y + 20, x + 20, y - 20, mPaint);
                invalidate();
                changed = true;
            }
        } else if (mode == MODE_TEXT) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // x and y are final so the callback can place the text where the finger lifted;
                // empty or null text is ignored.
                PickerDialogHandler.TextPickerDialog dialog = PickerDialogHandler.TextPickerDialog.newInstance(
                        new PickerDialogHandler.OnTextPickedListener() {
                            @Override
                            public void onTextPicked(String text) {
                                if (!TextUtils.isEmpty(text)) {
                                    mCanvas.drawText(text, x, y, mPaint);
                                    invalidate();
                                    changed = true;
                                }
                            }
                        });
                dialog.setAllowMultiLine(true);
                // getContext() must be an ActMoment for this cast to succeed.
                dialog.show(((ActMoment) getContext()).getSupportFragmentManager(), "text");
            }
        }
        // Always consuming the event keeps the move and up events of a stroke coming to this view.
        return true;
    }

    /**
     * Returns the live bitmap that drawing keeps changing, not a snapshot.
     */
    public Bitmap getBitmap() {
        return this.imageBitmap;
    }

    @Override
    public void colorChanged(int color) {
        this.currentColor = color;
        initDrawingType();
    }

    /**
     * True once a mark has been drawn since the last initPaint or setChanged(false).
     */
    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}

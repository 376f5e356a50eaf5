/*
 * Renders a signature pad. initSignature paints a white bitmap with a bold date line, gray
 * sign-reference lines, optional wrapped text and a signer label. Touch events then build a
 * smoothed path that onDraw shows live and that is committed into the bitmap when the finger
 * lifts. onSizeChanged stores the new size and rebuilds the bitmap, which discards earlier
 * strokes. mBitmap, mPath and mPaint stay null until initSignature runs, so it must precede
 * drawing and touch handling.
 */
package cydania.g360.gui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.interfaces.ISignatureListener;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;

/**
 * View on which a signature can be drawn by touch, on top of a header with the current date,
 * the sign references, an optional text and the signer's name.
 */
public class Signature extends View {

    /**
     * Minimum movement in pixels along either axis before a move extends the path; smaller jitter
     * leaves the last point unchanged.
     */
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * Sizes in density-independent units, converted to pixels with the display density before use.
     */
    private static final float SIGNNAMESIZE = 15;

    private static final float TEXTSIZE = 12;

    private static final float DATESIZE = 15;

    private ISignatureListener listener;

    private Path mPath;

    private Paint mPaint;

    private float mX, mY; // temporary in touch_start, touch_move, touch_up

    private Canvas mCanvas;

    private android.graphics.Bitmap mBitmap;

    /**
     * Bitmap dimensions, given by the constructor and replaced on every size change.
     */
    int w;

    int h;

    private String text;

    private String signer;

    private ArrayList<String> signRefs;

    private boolean canDraw;

    /**
     * Only stores the arguments; no bitmap or paint exists until initSignature is called.
     */
    public Signature(Context c, String text, String signer,
                     ArrayList<String> signRefs, int w, int h) {
        super(c);

        this.w = w;
        this.h = h;
        this.text = text;
        this.signer = signer;
        this.signRefs = signRefs;
        canDraw = true;
    }

    public void setSignatureListener(ISignatureListener l) {
        this.listener = l;
    }

    /**
     * @param signer the signer to set
     */
    public void setSigner(String signer) {
        this.signer = signer;
    }

    /**
     * @return the signer
     */
    public String getSigner() {
        return signer;
    }

    /**
     * @param canDraw the canDraw to set
     */
    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
    }

    /**
     * Initializes signature
     */
    public void initSignature() {

        mBitmap = android.graphics.Bitmap.createBitmap(w, h,
                android.graphics.Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mPath = new Path();
        Paint background = new Paint();
        background.setColor(Color.WHITE);


        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFF0000FF);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.MITER);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        mPaint.setStrokeWidth(5);

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);

        // Conversion rounds to the nearest pixel, e.g. a density of 2.0 gives 15 * 2 + 0.5 = 30.5,
        // truncated to 30.
        float scale = getContext().getResources().getDisplayMetrics().density;

        int intSignNameSize = (int) (SIGNNAMESIZE * scale + 0.5f);
        textPaint.setTextSize(intSignNameSize);
        textPaint.setColor(Color.BLACK);

        mCanvas.drawRect(0, 0, mBitmap.getWidth(), mBitmap.getHeight(),
                background);

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The date baseline sits at y = 5 + name size, so the text starts just inside the top
        // edge.
        mCanvas.drawText(
                DateHelpers.getDateTimeFromTime(Controller.get()
                                .clock_getCurrentTimeMillis(), getContext()), 5, 5 + intSignNameSize,
                textPaint);

        // Each entry is split at its first ';', with the part before it shown as mail and the part
        // after as person. Rows start at c = 2, so with a 30 px size the baselines fall at 75, 110
        // and so on.
        if (signRefs != null && signRefs.size() > 0) {
            textPaint.setColor(Color.GRAY);
            int c = 2;
            for (String s : signRefs) {
                String person = s.substring(s.indexOf(';') + 1);
                String mail = s.substring(0, s.indexOf(';'));
                mCanvas.drawText(person + ": " + mail, 5, 5 + ((5 + intSignNameSize) * c), textPaint);
                c++;
            }
        }

        float xOffset = 5;
        ArrayList<String> textLines = new ArrayList<String>();

        // Without a signer no bottom row is reserved, so the wrapped text moves down to the bottom
        // edge.
        if (this.signer == null) {
            intSignNameSize = 0;
        }

        if (this.text != null && !this.text.equals("")) {
            scale = getContext().getResources().getDisplayMetrics().density;
            int textSize = (int) (TEXTSIZE * scale + 0.5f);

            textPaint.setTextSize(textSize);
            textPaint.setColor(Color.GRAY);
            textPaint.setTypeface(Typeface.DEFAULT);
            String remaining = text;

            // wrap the text into lines that fit the canvas width, breaking at spaces
            while (remaining != null) {
                // breakText counts how many characters fit in the canvas width less 10 px, a 5 px
                // margin on each side.
                int count = textPaint.breakText(remaining, true,
                        mCanvas.getWidth() - 10, null);
                int fit = count;

                // Backs up to the last space, then the following increment keeps that space on
                // this line. For "ab cd" with fit 4, count stops at 2 and becomes 3, giving "ab "
                // and leaving "cd".
                while ((count > 0) && (count < remaining.length())
                        && (remaining.charAt(count) != ' ')) {
                    count--;
                }

                if ((count > 0) && (count < remaining.length())) {
                    count++;
                }

                // A word wider than the line has no space to break at, so it is split where it
                // stops fitting, taking at least one character per line.
                if (count == 0) {
                    count = Math.max(fit, 1);
                }

                String add = remaining.substring(0, count);
                textLines.add(add);

                String left = remaining.substring(count);

                if (left.length() <= 0) {
                    remaining = null;
                } else {
                    remaining = remaining.substring(count);
                }
            }

            // Lines are stacked upward from the bottom. With two lines, a 24 px text size, a 300
            // px height and a 30 px name size, the baselines are 246 and 270.
            for (int i = 0; i < textLines.size(); i++) {
                mCanvas.drawText(
                        textLines.get(i),
                        xOffset,
                        mCanvas.getHeight() - intSignNameSize
                                - (textLines.size() - i) * textSize, textPaint);
            }
        }

        if (this.signer != null) {
            textPaint.setTextSize(intSignNameSize);
            textPaint.setColor(Color.GRAY);
            textPaint.setTypeface(Typeface.DEFAULT);
            // The label is drawn 10 px above the bottom, and the signer name follows at the
            // label's measured width, in bold black.
            mCanvas.drawText(
                    ActMoment
                            .getCustomString(getContext(), R.string.VAL_SIGNATURE)
                            + ": ", 5, mCanvas.getHeight() - 10,
                    textPaint);

            xOffset = 5 + textPaint.measureText(ActMoment.getCustomString(
                    getContext(), R.string.VAL_SIGNATURE)
                    + ": ");
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setColor(Color.BLACK);

            mCanvas.drawText(this.signer, xOffset, mCanvas.getHeight() - 10, textPaint);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.w = w;
        this.h = h;
        initSignature();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The committed bitmap comes first, so the stroke in progress is drawn over it.
        canvas.drawBitmap(mBitmap, 0, 0, null);

        canvas.drawPath(mPath, mPaint);

    }

    /**
     * Starting a touch discards any path not yet committed.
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

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The previous point becomes the control point and the midpoint the end, which smooths
            // the curve. From (0,0) to (10,4), the end is (5,2).
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }

    }

    /**
     * Closes the path at the last point, burns it into the bitmap and empties it, so onDraw does
     * not paint it twice.
     */
    private void touch_up() {
        mPath.lineTo(mX, mY);
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, mPaint);
        // kill this so we don't double draw
        mPath.reset();

        if (listener != null) {
            listener.onSignatureDrawn();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // With drawing disabled, events are still consumed but leave the path unchanged.
        if (canDraw) {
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
            }
        }
        // Returning true keeps this view receiving the move and up events that follow a down.
        return true;

    }

    /**
     * @return the mBitmap
     */
    public android.graphics.Bitmap getBitmap() {
        // Returns the bitmap itself, including committed strokes; it is null before initSignature.
        return mBitmap;
    }

}

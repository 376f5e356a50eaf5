/*
 * Turns completed flings into one of four directional callbacks on an IMyGestureListener. A fling
 * counts only if it travels more than 120 pixels along an axis and its speed on that axis is above
 * 200 pixels per second. Horizontal checks come first, so a diagonal fling that passes both tests
 * fires only the horizontal callback.
 */
package cydania.g360.gui.controls;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private IMyGestureListener myGestureInterFace;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;


    public MyGestureDetector(IMyGestureListener myInterFace) {
        myGestureInterFace = myInterFace;
    }

    /**
     * Returning true is needed for GestureDetector to go on and report the fling.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        Log.d("onDown", e.toString());
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        try {
            // A fling from right to left calls handleRightAction, e.g. x 500 to 300 at velocityX
            // -900 passes since 200 > 120 and 900 > 200.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // RIGHT
                Log.d("onFling", "RIGHT EVENT");

                myGestureInterFace.handleRightAction();
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                // LEFT
                Log.d("onFling", "LEFT EVENT");

                myGestureInterFace.handleLeftAction();

            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // DOWN
                Log.d("onFling", "DOWN EVENT");

                myGestureInterFace.handleDownAction();

            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // UP
                Log.d("onFling", "UP EVENT");

                myGestureInterFace.handleUpAction();
            }
            // A fling that matches no direction is still reported as handled.
            return true;
        } catch (Exception e) {
            // Any exception while reading the events or running a callback makes the fling count
            // as unhandled.
            return false;
        }
    }
}

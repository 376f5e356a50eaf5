package cydania.g360.gui.controls;

/**
 * Receives the four fling directions that MyGestureDetector recognises.
 */
public interface IMyGestureListener {

	public void handleLeftAction();

	public void handleRightAction();

	public void handleUpAction();

	public void handleDownAction();
}

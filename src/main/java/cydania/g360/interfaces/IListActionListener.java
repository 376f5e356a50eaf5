/*
 * Declares one callback fired when a list element is chosen, with a flag for whether to show
 * features.
 */
package cydania.g360.interfaces;

public interface IListActionListener {

	public void onListElementChosen(boolean showFeatures);

}

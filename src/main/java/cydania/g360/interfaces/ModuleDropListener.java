/*
 * Declares one callback for a drop that moves an item from one index to another.
 */
package cydania.g360.interfaces;

public interface ModuleDropListener {
	public void onDrop(int indexFrom, int indexTo);
}

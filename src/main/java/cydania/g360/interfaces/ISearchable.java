/*
 * Declares filtering by a string filter, returning a boolean to the caller.
 */
package cydania.g360.interfaces;

public interface ISearchable {

	public boolean search(String filter);

}

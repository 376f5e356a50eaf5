/*
 * Declares a class with no fields, constructors or methods.
 */
package cydania.g360.listAdapters;

public class PolyPointsListAdapter
{
}

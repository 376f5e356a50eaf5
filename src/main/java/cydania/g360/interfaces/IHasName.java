/*
 * Declares a name string and a description string for an object to expose.
 */
package cydania.g360.interfaces;

public interface IHasName {

    public String getName();

    public String getDescription();

}

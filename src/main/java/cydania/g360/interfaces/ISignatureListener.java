/*
 * Declares one callback fired once a signature has been drawn.
 */
package cydania.g360.interfaces;

public interface ISignatureListener {

    public void onSignatureDrawn();

}

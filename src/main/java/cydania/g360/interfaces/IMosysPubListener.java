/*
 * Declares one callback that delivers the list of MosysPubError entries collected for a
 * publication.
 */
package cydania.g360.interfaces;

import cydania.g360.config.MosysPublicationConfig;

import java.util.ArrayList;

public interface IMosysPubListener {
    public void onMosysPublicationErrors(ArrayList<MosysPublicationConfig.MosysPubError> errors);
}

package cydania.g360.cydania.leafletbridge.helper;

import java.util.UUID;

/**
 * This class helps to work with features.
 */
public class FeatureHelper {

    public static String generateId(){
        // Each call returns a new random 36-character UUID string, so repeated IDs are practically
        // impossible.
        return UUID.randomUUID().toString();
    }

}

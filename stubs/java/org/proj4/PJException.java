// Stand-in for the PROJ.4 Java binding (org.proj4, a JNI library no registry serves):
// the error of a failed transformation.
package org.proj4;

public class PJException extends Exception {

    public PJException(String message) {
        super(message);
    }
}

// Stand-in for the Star Micronics StarIO SDK (Star printers), which no registry serves.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {

    public StarIOPortException(String message) {
        super(message);
    }
}

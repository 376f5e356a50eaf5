// Stand-in for the Star Micronics StarIO SDK (Star printers), which no registry serves.
package com.starmicronics.stario;

public class StarPrinterStatus {
    public boolean offline;
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
}

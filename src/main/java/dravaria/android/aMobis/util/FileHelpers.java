/*
 * Static file utilities: an existence test on a path, a stream opener whose returned stream the
 * caller must close, and a channel-based copy from one file to another.
 */
package dravaria.android.aMobis.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileHelpers {
	/*
	 * Check, whether a file or directory exists.
	 */
    public static boolean fileExists(String fileName) {
    	
    	File yourFile = new File(fileName);
        return yourFile.exists();
    }
    
    public static FileInputStream openFile (String fileName) throws FileNotFoundException {
    	                                       
    	return new FileInputStream(fileName);
    }
    
    /*
     * Copy a file from source to destination.
     */
    public static void copy(File src, File dst) throws FileNotFoundException, IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        // Opening dst creates or truncates it; the finally block closes whichever channels were
        // opened, so a failure while opening dst still closes the input channel.
        try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}
}

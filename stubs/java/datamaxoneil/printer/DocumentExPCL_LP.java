// Stand-in for the Datamax-O'Neil printer SDK, which no registry serves.
// Collects images as one-bit rows (dark dots set), a plain document format of this stand-in.
package datamaxoneil.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class DocumentExPCL_LP {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public DocumentExPCL_LP(int fontIndex) {
    }

    public void writeImage(Bitmap image, int printHeadWidth) {
        int width = Math.min(image.getWidth(), printHeadWidth);
        int[] pixels = new int[width];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getPixels(pixels, 0, width, 0, y, width, 1);
            byte[] line = new byte[(printHeadWidth + 7) / 8];
            for (int x = 0; x < width; x++) {
                int p = pixels[x];
                if ((Color.red(p) + Color.green(p) + Color.blue(p)) / 3 < 128) {
                    line[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            data.write(line, 0, line.length);
        }
    }

    public byte[] getDocumentData() {
        return data.toByteArray();
    }
}

package cydania.g360.bluetooth.stariosdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import cydania.g360.bluetooth.PrinterTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Star printer access through StarIO: port discovery, status check and bitmap printing. The
 * status codes are the ones PrinterTask.getPrintCodeString reads.
 */
public class PrinterFunctions {

	public static final String BT_SETTING_PORTABLE = "portable";

	public static final int STATUS_ONLINE = 1;
	private static final int STATUS_OFFLINE = 2;
	public static final int STATUS_COVER_OPEN = 3;
	public static final int STATUS_PAPEREMPTY = 4;
	private static final int STATUS_ERROR = 5;

	private static final int TIMEOUT = 10000;

	public enum RasterCommand {
		Graphics
	}

	/**
	 * Lists the Bluetooth printer ports; empty when the search fails.
	 */
	public static List<PortInfo> portDiscovery(Context context) {
		try {
			return StarIOPort.searchPrinter("BT:", context);
		} catch (StarIOPortException e) {
			e.printStackTrace();
			return new ArrayList<PortInfo>();
		}
	}

	/**
	 * Reads the status of the configured printer port.
	 */
	public static int CheckStatus(Context context) {
		StarIOPort port = null;
		try {
			port = StarIOPort.getPort(PrinterTask.getPortInfo(context), BT_SETTING_PORTABLE, TIMEOUT, context);
			return toStatusCode(port.retreiveStatus());
		} catch (StarIOPortException e) {
			e.printStackTrace();
			return STATUS_ERROR;
		} finally {
			StarIOPort.releasePort(port);
		}
	}

	/**
	 * Prints the bitmap in Star graphic raster mode, scaled down to the printable width, and returns
	 * the printer status found before printing.
	 */
	public static int PrintBitmap(Context context, String portName, String portSettings, Bitmap source,
			int maxWidth, boolean compressionEnable, RasterCommand rasterType) {
		StarIOPort port = null;
		try {
			port = StarIOPort.getPort(portName, portSettings, TIMEOUT, context);
			int status = toStatusCode(port.retreiveStatus());
			if (status != STATUS_ONLINE) {
				return status;
			}
			byte[] data = rasterData(source, maxWidth);
			port.writePort(data, 0, data.length);
			return STATUS_ONLINE;
		} catch (StarIOPortException e) {
			e.printStackTrace();
			return STATUS_ERROR;
		} finally {
			StarIOPort.releasePort(port);
		}
	}

	private static int toStatusCode(StarPrinterStatus status) {
		if (status.coverOpen) {
			return STATUS_COVER_OPEN;
		}
		if (status.receiptPaperEmpty) {
			return STATUS_PAPEREMPTY;
		}
		if (status.offline) {
			return STATUS_OFFLINE;
		}
		return STATUS_ONLINE;
	}

	// ESC * r A enters raster mode, each line is b n1 n2 d1..dk (one bit a dot, dark dots set),
	// ESC * r B leaves it.
	private static byte[] rasterData(Bitmap source, int maxWidth) {
		Bitmap image = source;
		if (image.getWidth() > maxWidth) {
			int height = (int) ((long) image.getHeight() * maxWidth / image.getWidth());
			image = Bitmap.createScaledBitmap(image, maxWidth, height, false);
		}
		int width = image.getWidth();
		int bytesPerLine = (width + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x1b, '*', 'r', 'A' }, 0, 4);
		int[] pixels = new int[width];
		for (int y = 0; y < image.getHeight(); y++) {
			image.getPixels(pixels, 0, width, 0, y, width, 1);
			byte[] line = new byte[bytesPerLine];
			for (int x = 0; x < width; x++) {
				int p = pixels[x];
				int luminance = (Color.red(p) * 30 + Color.green(p) * 59 + Color.blue(p) * 11) / 100;
				if (Color.alpha(p) > 127 && luminance < 128) {
					line[x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
			out.write('b');
			out.write(bytesPerLine % 256);
			out.write(bytesPerLine / 256);
			out.write(line, 0, line.length);
		}
		out.write(new byte[] { 0x1b, '*', 'r', 'B' }, 0, 4);
		return out.toByteArray();
	}
}

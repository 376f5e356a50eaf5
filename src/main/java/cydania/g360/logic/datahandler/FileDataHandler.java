package cydania.g360.logic.datahandler;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.EntityBlobContent;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.util.FileHelper;
import cydania.g360.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Klasse, die Dateien und externen Speicher verwaltet. enthält zusätzlich Hilfsmethoden für
 * Datenzugriff und Berechnungen
 */

public class FileDataHandler {

	/**
	 * Created on first call to getInstance; the documents list belongs to this one instance and
	 * stays null until loadDocuments runs.
	 */
	private static FileDataHandler instance;
	private List<EntityBlob> documents;
	private static final String TAG = "FileDataHandler";

	public static final int REPORT_TYPE_TASK = 1;
	public static final int REPORT_TYPE_FORM = 2;
	public static final int REPORT_TYPE_PROJECTTIME = 3;
	public static final int REPORT_TYPE_INVOICE = 4;

	public static final int MAX_VIDEO_SIZE = 5000000;

	public static FileDataHandler getInstance() {
		if (instance == null) {
			instance = new FileDataHandler();
		}

		return instance;
	}

	/**
	 * Prüft ob Rechnung bereits erstellt wurde
	 * 
	 * @param context
	 * @param orderID
	 * @return
	 */
	public static boolean checkInvoiceExists(Context context, UUID orderID) {
		// The invoice type has no case in getPrefixForReportType, so the default prefix is used,
		// for example "Report_" + orderID + ".png".
		String fileName = getPrefixForReportType(REPORT_TYPE_INVOICE)
				+ orderID + ".png";
		return FileHelper.internalFileExists(fileName,
				"Invoice", context);
	}

	/**
	 * Prüft ob Duplikatrechnung bereits erstellt wurde
	 * 
	 * @param context
	 * @param orderID
	 * @return
	 */
	public static boolean checkDuplicateInvoiceExists(Context context,
			UUID orderID) {
		// The prefix already ends in an underscore, so the name has a double one, for example
		// "Report__DUP_" + orderID + ".png".
		String fileName = getPrefixForReportType(REPORT_TYPE_INVOICE)
				+ "_DUP_" + orderID + ".png";
		return FileHelper.internalFileExists(fileName,
				"Invoice", context);
	}

	/**
	 * Gibt Rechnungsdaten zurück
	 * 
	 * @param context
	 * @param reportTypeID
	 * @param globalID
	 * @return
	 */
	public static byte[] getInvoice(Context context, long reportTypeID,
			UUID globalID) {
		byte[] fileData = null;
		// The original invoice is only looked up when reportTypeID is 0. Otherwise, or when that
		// lookup gives null, the duplicate is read instead, and null comes back if neither exists.
		if (reportTypeID == 0) {
			String fileName = getPrefixForReportType(REPORT_TYPE_INVOICE)
					+ globalID + ".png";
			fileData = FileHelper.getInternalFile(fileName,
					"Invoice", context);
		}
		if (fileData == null) {
			String duplFileName = getPrefixForReportType(REPORT_TYPE_INVOICE)
					+ "_DUP_" + globalID + ".png";
			fileData = FileHelper.getInternalFile(duplFileName,
					"Invoice", context);
		}

		return fileData;
	}

	/**
	 * Löscht eine Rechnung und eine Duplikatrechnung aus dem internen Speicher
	 * 
	 * @param context
	 * @param orderID
	 */
	public static void deleteInvoiceFiles(Context context, UUID orderID) {
		// Separate try blocks, so a failure on the original still lets the duplicate be deleted.
		try {
			String fileName = getPrefixForReportType(REPORT_TYPE_INVOICE)
					+ orderID + ".png";
			FileHelper.deleteInternalFile(context, fileName,
					"Invoice");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String fileName = getPrefixForReportType(REPORT_TYPE_INVOICE)
					+ "_DUP_" + orderID + ".png";
			FileHelper.deleteInternalFile(context, fileName,
					"Invoice");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Löscht lokale Dateien, die nicht mehr in der Datenbank vorhanden sind
	 */
	public static void syncLocalFileStorage(Context context) {

		// A file is kept only when its name is the string form of some blob id, alone or followed
		// by an extension; every other file in the directory is deleted.
		int deletedFiles = 0;
		int files = 0;
		long start = System.currentTimeMillis();
		File fs = new File(FileHelper.getExternalFilesDir(context));

		if (fs.exists()) {

			List<EntityBlob> blobs = DaoFactory.getInstance()
					.createEntityBlobDao().getAll();
			List<UUID> ids = new ArrayList<UUID>();
			for (EntityBlob eb : blobs)
				ids.add(eb.getId());

			File[] flist = fs.listFiles();
			// listFiles gives null when the directory cannot be read; the counters then stay 0 and
			// only the summary is logged.
			if (flist != null) {
				files = flist.length;
				for (File f : flist) {
					String fileName = f.getName();
					boolean found = false;
					String guid = "";
					for (UUID u : ids) {
						guid = u.toString();
						if (guid.equals(fileName) || fileName.startsWith(guid + ".")) {
							found = true;
							break;
						}
					}

					if (!found) {

						// delete file
						if (!FileHelper.deleteFile(context, fileName)) {
							Logger.warning("FILE DELETE FAILED", fileName);
						} else {
							Logger.info("FILE DELETED", fileName);
							deletedFiles++;
						}

					}

				}
			}
		}

		Logger.info("LOCAL FILE STORAGE SYNC: TOTAL FILES: " + files
				+ " FILES REMOVED: " + deletedFiles + " DURATION: "
				+ (System.currentTimeMillis() - start) + " ms");

	}

	/**
	 * Prüft, ob und wie das Blob auf dem Gerät vorhanden ist.
	 */
	public static void checkFileStatus(EntityBlob eb, Context context) {

		try {
			// Status 2 means the data is available, either in memory or as a file; 0 means it is
			// not, which includes any exception. LocalURI is only set when the data comes from the
			// file.
			String path = FileHelper.combine(
					FileHelper.getExternalFilesDir(context),
					eb.getId().toString() + "." + eb.getFileExtension());
			if (eb.getContent() != null) {
				// data inside blob -> in memory
				eb.setStatus(2);
			} else if (FileHelper.checkFile(path)) {
				eb.setStatus(2);
				// The authority must match the one the FileProvider is declared with, or
				// getUriForFile throws.
				eb.setLocalURI(FileProvider.getUriForFile(context, context
						.getApplicationContext().getPackageName()
						+ ".provider", new File(path)));
			} else {
				// file not on device
				eb.setStatus(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			eb.setStatus(0);
		}
	}

	public static Uri saveFile(Context context, EntityBlob blob) {
		return FileDataHandler.saveFile(context, blob, null);
	}

	public static Uri saveFile(Context context, EntityBlob blob,
			EntityBlobContent content) {

		File fs = new File(FileHelper.getExternalFilesDir(context));
		// mkdir creates only the last level, so the parent must already exist; on failure the user
		// gets a toast and null is returned.
		if (!fs.exists()) {
			// try to create
			if (!fs.mkdir()) {
				Toast.makeText(context,
						context.getString(R.string.file_access_not_possible),
						Toast.LENGTH_SHORT).show();
				return null;
			}
		}

		File file = new File(
				FileHelper.getExternalFilesDir(context),
				String.valueOf(blob.getId()) + "." + blob.getFileExtension());
		// A file not older than the blob's creation date is reused as is, without reading content
		// from the database.
		if (file.exists()
				&& file.lastModified() >= blob.getCreationDate()) {
			return FileProvider.getUriForFile(context, context
					.getApplicationContext().getPackageName() + ".provider",
					file);
		}

		// Content is only loaded from the database when the caller passed none.
		if (content == null) {
			content = DaoFactory.getInstance()
					.createEntityBlobContentDao().getByGuid("eb_oid", blob.getId());
		}

		try {

			// If no content is found, nothing is written, but a URI for the path is still
			// returned.
			if (content != null) {
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(content.getContent());
				} finally {
					fos.close();
				}
			}
			return FileProvider.getUriForFile(context, context
					.getApplicationContext().getPackageName() + ".provider",
					file);

		} catch (IOException e) {
			// Any IOException shows a toast and ends in null.
			Toast.makeText(context, context.getString(R.string.FILE_WORK_NOK),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Gibt alle Bilder zurück, die sich im CamScanner Ordner befinden
	 * 
	 * @param context
	 * @return
	 */
	public static File[] loadCamScannerFileList(Context context) {

		File[] flist;

		// This folder is under the external storage root, not the app's own files directory.
		File f = new File(FileHelper.combine(Environment
				.getExternalStorageDirectory().getAbsolutePath(),
				FileHelper.CAM_SCANNER_FILE_DIR));
		if (!f.exists()) {
			Toast.makeText(
					context,
					ActMoment.getCustomString(context,
							R.string.CAMSCAN_NOFOLDER), Toast.LENGTH_SHORT)
					.show();
			// A missing folder shows a toast; an empty folder also returns null, but without a
			// toast.
			return null;
		}

		flist = f.listFiles();

		if ((flist == null) || (flist.length == 0)) {
			return null;
		}

		// Newest first, by modification time.
		Arrays.sort(flist, new Comparator<File>() {
			@Override
			public int compare(File object1, File object2) {
				return Long.valueOf(object2.lastModified()).compareTo(
						object1.lastModified());
			}
		});

		for (File file : flist) {
			Logger.info("FILENAME: " + file.getName() + " SIZE: "
					+ file.length());
		}

		return flist;

	}

	/**
	 * Alle verfügbaren Videos laden
	 */
	public static File[] loadVideoFileList(Context context) {
		return loadVideoFileList(context, null);
	}

	public static File[] loadVideoFileList(Context context, String selectedPath) {

		File[] flist;
		String path;

		// Both null and "" select the default video directory.
		if (TextUtils.isEmpty(selectedPath)) {
			path = FileDataHandler.getVideoFilesPath(context);
		} else {
			path = selectedPath;
		}

		File f = new File(path);
		if (!f.exists()) {
			Toast.makeText(context, context.getString(R.string.no_videos_available),
					Toast.LENGTH_SHORT).show();
			return null;
		}

		flist = f.listFiles();

		// Keine Dateien gefunden
		if ((flist == null) || (flist.length == 0)) {
			Toast.makeText(
					context,
					context.getString(R.string.no_videos_available),
					Toast.LENGTH_SHORT).show();
			return null;
		}

		Arrays.sort(flist, new Comparator<File>() {
			@Override
			public int compare(File object1, File object2) {
				return Long.valueOf(object2.lastModified()).compareTo(
						object1.lastModified());
			}
		});

		for (File file : flist) {
			Logger.info("Video file found: " + file.getName() + " SIZE: "
					+ file.length());
		}

		return flist;

	}

	/**
	 * Der Pfad, in dem Videos gespeichert werden sollen
	 * 
	 * @param context
	 * @return
	 */
	public static String getVideoFilesPath(Context context) {
		String result;

		String path = FileHelper.combine(FileHelper.getExternalFilesDir(context), "videos");
		File f = new File(path);
		// Der angeforderte Pfad existiert bereits oder konnte erzeugt werden
		if((!f.exists() && f.mkdirs()) || (f.exists())) {
			result = path;
		// Der Pfad konnte nicht erzeugt werden, als Ausweichlösung wird der Standardpfad gewählt
		} else {
			result = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		return result;
	}

	/**
	 * Gibt die Dateianzahl im Kamscanner Ordner zurück
	 * 
	 * @return
	 */
	public static int getNumCamFiles() {

		File f;
		try {
			f = new File(
					FileHelper.combine(Environment
							.getExternalStorageDirectory().getAbsolutePath(),
							FileHelper.CAM_SCANNER_FILE_DIR));
			if (!f.exists())
				return 0;

			if (f.isDirectory()) {
				// If list() gives null, the exception is caught and 0 is returned.
				return f.list().length;
			}
		} catch (Exception e) {
			Logger.warning("Could not load number of CamScanner files!", e);
		}

		return 0;
	}

	/**
	 * berechnet gesamte Dateigröße
	 * 
	 * @param files
	 * @return
	 */
	public static int getFileSizeBytes(List<EntityBlob> files) {

		// The compound assignment narrows each sum to int, so totals above 2147483647 bytes wrap
		// around.
		int totalSize = 0;
		if (files != null) {
			for (EntityBlob b : files) {
				long s = b.getFileSize();
				totalSize += s;
			}
		}

		return totalSize;
	}

	/**
	 * Gibt die Bitmap aus den übergebenen Byte zurück
	 * 
	 * @param imageData
	 * @return
	 */
	public static Bitmap getBitmapFromBytes(byte[] imageData) {
		// imageData must not be null; undecodable data yields a null bitmap.
		Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0,
				imageData.length);

		return bmp;
	}

	/**
	 * Kalkuliert, um wie viel ein Bild für die Anzeige verkleinert werden muss
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Power-of-two factor. Example: a 4000x3000 image with a required size of 1000x750 gives
		// half sizes of 2000x1500. The loop stops at 2, because 2000/2 is not greater than 1000.
		int inSampleSize = 1;

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * resize bitmap to good sizes
	 * 
	 * @param bitmap
	 * @return
	 */
	public static Bitmap resizePicture(Bitmap bitmap) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Log.i("PHOTO", "Width: " + width + " Height: " + height);

		int maxWidth;
		int maxHeight;

		// Portrait images are limited to 768x1024; landscape and square images to 1024x768.
		if (width < height) {
			maxWidth = 768;
		} else {
			maxWidth = 1024;
		}
		if (width < height) {
			maxHeight = 1024;
		} else {
			maxHeight = 768;
		}

		if(width > maxWidth || height > maxHeight) {

			// Both axes use the smaller of the two factors, so the aspect ratio is kept.
			// Example: 1200x500 scales by 0.853 to about 1024x427.
			float scaleWidth = ((float) maxWidth) / width;
	        float scaleHeight = ((float) maxHeight) / height;
			scaleWidth = scaleHeight = Math.min(scaleWidth, scaleHeight);

			// Create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// Resize the bitmap
			matrix.postScale(scaleWidth, scaleHeight);

			// Recreate the new Bitmap
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
					true);

			Log.i("PHOTO",
					"BITMAP RESIZED: Width: " + bitmap.getWidth() + " Height: "
							+ bitmap.getHeight());

		}

		// Within the limits, the same bitmap instance is returned.
		return bitmap;

	}

	/**
	 * Ausrichtung des übergebenen Bildes in Graden zurückgeben (Diese Methode
	 * probiert es erst mit den Exif-Daten, wenn die Ausrichtung nicht gefunden
	 * werden konnte, wird die Orientierung aus dem MediaStore ausgelesen.)
	 * 
	 * @param context
	 * @param imageUri
	 * @return
	 */
	public static int getImageOrientation(Context context, Uri imageUri) {
		int orientation = getOrientationFromExif(imageUri);
		// Exif "normal" (0) and unknown (-1) both fall back to the MediaStore.
		if (orientation <= 0) {
			orientation = getOrientationFromMediaStore(context, imageUri);
		}

		return orientation;
	}

	//
	// PRIVATE
	//

	/**
	 * Gibt die Ausrichtung des übergebenen Bildes in Graden zurück (ausgehend
	 * von den Exif-Daten)
	 */
	private static int getOrientationFromExif(Uri imageUri) {
		int rotate = -1;
		try {
			// The URI path is used as a file path; if it cannot be opened, the IOException leaves
			// -1.
			ExifInterface exif = new ExifInterface(imageUri.getPath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_NORMAL:
					rotate = 0;
					break;
				// Flipped, transposed and undefined orientations leave -1.
				default:
					break;
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to get image exif orientation", e);
		}
		return rotate;
	}

	/**
	 * Gibt die Ausrichtung des übergebenen Bildes in Graden zurück (ausgehend
	 * vom MediaStore)
	 */
	private static int getOrientationFromMediaStore(Context context,
			Uri imageUri) {
		String[] projection = { MediaStore.Images.Media.ORIENTATION };

		if (imageUri == null) {
			return -1;
		}

		try {
			Cursor cursor = context.getContentResolver().query(imageUri,
					projection, null, null, null);
			if (cursor != null) {

				if (cursor.moveToFirst()) {
					int orientation = cursor.getInt(0);
					cursor.close();

					// -1 when there is no cursor or no row.
					return orientation;
				}
				cursor.close();
			}
		} catch (CursorIndexOutOfBoundsException e) {
			Log.e("Error get orientation", e.getMessage());
		}
		return -1;
	}

	/**
	 * Dauer einer Audiodatei zurückgeben.
	 * 
	 * @param context
	 * @param decryptedPath
	 *            Der temporäre Datenpfad, in dem die Audiodatei entschlüsselt
	 *            abliegt.
	 * @return Ist die Dateidauer lesbar wird die Zeit in Sekunden als double
	 *         zurückgegeben, ansonsten -1.
	 */
	public static double getAudioFileDuration(Context context,
			String decryptedPath) {
		String decryptedTemp = FileHelper.createTempFile(decryptedPath);
		// -1 when no temporary file could be created.
		if (TextUtils.isEmpty(decryptedTemp))
			return -1;
		Uri audioUri = Uri.parse(decryptedTemp);
		MediaPlayer mp = MediaPlayer.create(context, audioUri);
		if (mp == null)
			return -1;
		// Milliseconds to seconds, for example 83500 becomes 83.5.
		float duration = mp.getDuration() / 1000F;
		mp.release();
		return duration;
	}

	/**
	 * Get the file from the assets folder
	 * 
	 * @param strFileName
	 * @param context
	 * @return
	 */
	public static byte[] getAssetFile(String strFileName, Context context) {
		AssetManager as = context.getAssets();
		byte[] buffer = null;
		try {
			InputStream fis = as.open(strFileName);
			// The buffer is sized from available() and filled by a single read; null is returned
			// when opening fails.
			buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Laden von Dateien, die dem Globalmoment oder Ressourcen zugeordnet wurden
	 */
	public void loadDocuments() {
		// Replaces the list on every call: global entries first, resource entries appended after
		// them.
		String where = "EntityType like 'Global' AND active = 1";

		documents = DaoFactory.getInstance().createEntityBlobDao()
				.get(where);

		where = "EntityType like 'Resource' AND active = 1";
		List<EntityBlob> resourceFiles = DaoFactory.getInstance()
				.createEntityBlobDao().get(where);

		documents.addAll(resourceFiles);
	}

	/**
	 * Anzahl aller Dateien, die sich zur Anzeige im Globalmoment eignen
	 * 
	 * @return
	 */
	public int countTotalFiles() {
		if (documents != null) {
			return documents.size();
		} else {
			return 0;
		}
	}

	/**
	 * Alle Dateien, die einem bestimmten Blob-Typ entsprechen werden
	 * zurückgegeben
	 */
	public List<EntityBlob> getFilesForType(String blobType) {
		List<EntityBlob> files = new ArrayList<EntityBlob>();

		if ((documents != null) && (documents.size() > 0)) {

			for (EntityBlob b : documents) {
				// Exact, case-sensitive comparison of the entity type.
				if (b.getEntityType().equals(blobType)) {
					files.add(b);
				}
			}
		}

		return files;
	}

	/**
	 * Alle Dateien, die einem bestimmten Resource zugeordnet sind werden
	 * zurückgegeben
	 */
	public List<EntityBlob> getFilesForResource(UUID resourceGuid) {
		List<EntityBlob> files = new ArrayList<EntityBlob>();

		if ((documents != null) && (documents.size() > 0)) {

			for (EntityBlob b : documents) {
				// Only resource entries are considered, matched on their entity guid.
				if (b.getEntityType().equals("Resource")) {
					if (b.getEntityGuid().equals(resourceGuid)) {
						files.add(b);
					}
				}
			}
		}

		return files;
	}

	/**
	 * Gibt einen standardmäßigen Berichtstitel zurück
	 * 
	 * @param type
	 * @return
	 */
	public static String getDefaultSubjectByReportType(int type) {
		// The invoice type falls to the default "Bericht".
		switch (type) {
		case REPORT_TYPE_TASK:
			return "Terminbericht";

		case REPORT_TYPE_FORM:
			return "Formularbericht";

		case REPORT_TYPE_PROJECTTIME:
			return "Projektbericht";

		default:
			return "Bericht";
		}

	}

	/**
	 * Prefix für unterschiedliche Dokumenttypen
	 * 
	 * @param type
	 * @return
	 */
	public static String getPrefixForReportType(int type) {

		// The invoice type has no case here, so invoice file names start with "Report_".
		switch (type) {
		case REPORT_TYPE_TASK:
			return "TaskReport_";

		case REPORT_TYPE_FORM:
			return "FormReport_";

		case REPORT_TYPE_PROJECTTIME:
			return "ProjectReport_";

		default:
			return "Report_";
		}
	}
}

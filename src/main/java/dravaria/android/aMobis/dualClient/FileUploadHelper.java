package dravaria.android.aMobis.dualClient;

import dravaria.android.aMobis.util.FileHelper;
import dravaria.android.aMobis.util.StringHelpers;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helper class to upload files to the server as multipart form data.
 */
public class FileUploadHelper {

    public static final String TAG = "mobis_" + FileUploadHelper.class.getSimpleName();

    private static String boundary =  "*****";
    private static String delimiter = "--";
    private static String lineEnd = "\r\n";
    private static String android_id = Controller.get().device_GetGuid();

    public static int uploadFile(String sourceFile) throws IOException {

        int serverResponseCode = 0;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;

        FileInputStream fileInputStream = null;

        try {

            String fileName = FileHelper.getName(sourceFile);
            fileInputStream = new FileInputStream(sourceFile);

            URL url = new URL(Controller.get().http_getService().get_url().substring(0,
                    Controller.get().http_getService().get_url().lastIndexOf("/") + 1).concat(
                    "MobisUploadFile.aspx"));

            conn = (HttpURLConnection) url.openConnection(); //Open a HTTP  connection to  the URL
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.connect();
            dos = new DataOutputStream(conn.getOutputStream());

            dos.writeBytes(delimiter + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"" +
                    android_id + "\"; filename=\"" + fileName + "\"" + lineEnd);
            dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
            dos.writeBytes(lineEnd);

            // create a buffer of  maximum size
            int availableBytes = fileInputStream.available();
            int maxBufferSize = 1024;
            int bufferSize = Math.min(availableBytes, maxBufferSize);
            byte [] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead  > 0) {
                dos.write(buffer, 0, bytesRead);

                availableBytes = fileInputStream.available();
                bufferSize = Math.min(availableBytes, maxBufferSize);
                bytesRead  = fileInputStream.read(buffer, 0, bufferSize);
            }

            // send multipart form data necesssary after file data...
            dos.writeBytes(lineEnd);
            dos.writeBytes(delimiter + boundary + delimiter + lineEnd);

            // close streams
            fileInputStream.close();

            dos.flush();

            // Responses from the server (code and message)
            serverResponseCode = conn.getResponseCode();
        } catch (Exception ex) {

            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG,
                    ex.toString(), StringHelpers.StacktraceToString(ex));
        } finally {

            if (fileInputStream != null)
                fileInputStream.close();
            if (conn != null)
                conn.disconnect();
            if (dos != null)
                dos.close();
        }

        return serverResponseCode;
    }
}

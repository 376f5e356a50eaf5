/*
 * Keeps a TCP socket and its data streams for sending text to a correction service from a
 * background AsyncTask. writeString opens the connection through startService on first use and
 * endService closes it. serviceAvailable, which needs all three fields set, decides both whether
 * writeString reconnects and how long doInBackground keeps calling readFromService.
 */
package cydania.g360.cydania.bluetooth.plei;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class PleiCorrectionService extends AsyncTask<Void, Void, Boolean> {

    private Socket socket;
    private DataOutputStream outStream;
    private DataInputStream inStream;




    @Override
    protected Boolean doInBackground(Void... params) {
        // Loops until endService clears the fields; the task result is always null.
        while(serviceAvailable()){
            readFromService();
        }
        return null;
    }

    public boolean startService(){
        try {
            socket = new Socket("",80);
            outStream = new DataOutputStream(socket.getOutputStream());
            inStream = new DataInputStream(socket.getInputStream());
            return true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The finally block clears all three fields even when a close throws, so the next writeString
     * reconnects.
     */
    public void endService(){
        if(socket == null) return;
        try {
            socket.close();
            outStream.close();
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            socket = null;
            outStream = null;
            inStream = null;
        }
    }

    private void readFromService(){

    }

    /**
     * Connects lazily on the first write. A failed write is logged and returns false.
     */
    public boolean writeString(String data){
        if(!serviceAvailable())
            if(!startService())
                return false;

        try {
            // writeBytes keeps only the low eight bits of each char, so characters above U+00FF
            // lose their high byte.
            outStream.writeBytes(data);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private boolean serviceAvailable(){
        return ((socket != null) && (outStream != null) && (inStream != null));
    }
}

/*
 * Serves a file request: deserialize reads the file name from the XML field _filename, and
 * activate opens that file through the Controller, reads its bytes and wraps them in the inner
 * GetFileConfirmationMessage. A failure to open, read or close yields a confirmation with status
 * "Error", null data and the exception text as additional info.
 */
package dravaria.android.pushClient.protokol.automaticMessage;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.pushClient.protokol.AutomaticMessage;
import dravaria.android.pushClient.protokol.Confirmation;
import dravaria.android.pushClient.protokol.PushMessageDataTypes;
import dravaria.android.pushClient.protokol.PushMessageTypes;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class GetFile extends AutomaticMessage {

	/// <summary>
	/// Dateiname.
	/// </summary>
	public String _filename;
	
	/// <summary>
	/// Gets the name of the file.
	/// </summary>
	/// 
	public String getFileName() 
	{ 
		return this._filename; 
	}
	
	public GetFile(){}
	
	public GetFile(String fileName){
		this._filename = fileName;
	}
	
	public GetFile(GetFile msg){
		super(msg);
		this._filename = msg.getFileName();
	}

	@Override
	public Confirmation activate() 
	{
		byte[] b;
		FileInputStream iStream = null;
		try
		{
			// The buffer is sized by available() and filled by one read call; an empty file gives
			// a zero-length array with status "Ok".
			iStream = Controller.get().openFileInput(this._filename);
			b = new byte[iStream.available()];
			iStream.read(b);
		}
		catch (FileNotFoundException e)
		{
			// File kann nicht gefunden werden.
			GetFileConfirmationMessage eMsg = new GetFileConfirmationMessage(this, "Error", null);
			eMsg.set_additionalInfo(e.toString());
			return eMsg;
		}
		catch (IOException e)
		{
			// Error bei der Ausführung.
			GetFileConfirmationMessage eMsg = new GetFileConfirmationMessage(this, "Error", null);
			eMsg.set_additionalInfo(e.toString());
			return eMsg;
		}
		finally
		{
			// Runs on both the success and error paths; if close fails, an "Error" confirmation is
			// returned from here.
			try {
				if (iStream != null)
					iStream.close();
			} catch (IOException e) {
				GetFileConfirmationMessage eMsg = new GetFileConfirmationMessage(this, "Error", null);
				eMsg.set_additionalInfo(e.toString());
				return eMsg;
			}
		}

		return new GetFileConfirmationMessage(this, "Ok", b);
	}
	
	@Override
	public Object clone() {
		return new GetFile(this);
	}
	
	@Override
	public void deserialize(kXMLElement msg) {
		// The name is read before super.deserialize handles the common fields.
		this._filename = msg.get_kXMLNodeByProperty("field", "_filename").get_childContent("v");
		super.deserialize(msg);
	}

	@Override
	public PushMessageTypes getType() {
		return PushMessageTypes.GetFile;
	}
	
    public class GetFileConfirmationMessage extends Confirmation
    {
    	/**
    	 * Null on the error paths; serialized with the ArrayOfByte tag.
    	 */
    	byte[] _data;
    	
        public GetFileConfirmationMessage (GetFile call, String statusCode, byte[] data)
            { super (call, statusCode); this._data= data;}
        
        @Override
        public void serialize(XmlSerializer serializer) throws IOException 
        {
        	// Unlike the other confirmations here, the data field is written before the base
        	// confirmation data.
        	super.SerializeType(PushMessageDataTypes.ArrayOfByte, "_data", this._data, serializer);
            super.serialize(serializer);
        }

        @Override
        public PushMessageTypes getType()
        {
            return PushMessageTypes.GetFileConfirmation;
        }
    }
}

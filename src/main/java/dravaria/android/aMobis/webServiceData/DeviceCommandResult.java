/*
 * Carries the outcome of one device command and writes it as XML through an XmlSerializer. The id
 * ties the result to its command; success and message form the result body.
 */
package dravaria.android.aMobis.webServiceData;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class DeviceCommandResult {
	
	public long _id;
	public String _message;
	public boolean _success;
	
	public DeviceCommandResult() {
		
	}
	
	public DeviceCommandResult(long id) {
		this._id=id;
	}
	
	/**
	 * Only the id is taken from the command; success stays false and message null until set.
	 */
	public DeviceCommandResult(DeviceCommand cmd) {
		this._id=cmd.getId();
	}
		
	public long getId() {
		return _id;
	}
	
	public void setId(long id) {
		_id=id;
	}
	
	public String getMessage() {
		return _message;
	}
	
	public void setMessage(String msg) {
		_message=msg;
	}
	
	public boolean isSuccess() {
		return _success;
	}
	
	public void setSuccess(boolean success) {
		_success = success;
	}
	
	/**
	 * Writes one element into a serializer the caller has already set up, without starting or
	 * ending the document, all in the empty namespace; id 7, success true and message "done" yield
	 * <CommandResult><Id>7</Id><Result><Success>true</Success><Message>done</Message></Result></CommandResult>.
	 */
	public void writeResult(XmlSerializer ser) throws IOException {
		 ser.startTag("", "CommandResult");
		 	ser.startTag("", "Id");
		 		ser.text(""+getId());
		 	ser.endTag("", "Id");
		 	ser.startTag("", "Result");
		 		ser.startTag("", "Success");
		 			ser.text(String.valueOf(isSuccess()));
		 		ser.endTag("", "Success");
		 		ser.startTag("", "Message");
		 			ser.text(getMessage());
		 		ser.endTag("", "Message");
		 	ser.endTag("", "Result");
		 ser.endTag("","CommandResult");
	}

}

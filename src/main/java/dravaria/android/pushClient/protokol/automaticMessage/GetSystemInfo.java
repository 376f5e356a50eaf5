/*
 * Answers a system info request with the manufacturer and model joined by a hyphen and the release
 * prefixed by "Android ", placed in a GetSystemInfoConfirmation that activate returns.
 */
package dravaria.android.pushClient.protokol.automaticMessage;

import dravaria.android.pushClient.protokol.AutomaticMessage;
import dravaria.android.pushClient.protokol.Confirmation;
import dravaria.android.pushClient.protokol.PushMessageTypes;

/**
 * Die Nachricht GetSystemInfo wird automatisch beantwortet.
 * Diese Nachricht sorgt dafür, dass die Systeminformationen des Geräts abgefragt werden können.
 *
 */
public class GetSystemInfo extends AutomaticMessage {

	public GetSystemInfo(){}
	
	public GetSystemInfo(GetSystemInfo msg){
		super(msg);
	}
	
	@Override
	public PushMessageTypes getType() {
		return PushMessageTypes.GetSystemInfo;
	}

	@Override
	public Confirmation activate() {
		GetSystemInfoConfirmation confmes= new GetSystemInfoConfirmation(this);
		
	    // Manufacturer M, model X1 and release 10 give "M-X1" and "Android 10".
	    String oemInfo = String.format("%s-%s", android.os.Build.MANUFACTURER, android.os.Build.MODEL);
	    String platformName = "Android " + android.os.Build.VERSION.RELEASE;
	           
	    confmes.set_oemInfo(oemInfo);
	    confmes.set_platformName(platformName);
		
		return confmes;
	}

	@Override
	public Object clone() {
		return new GetSystemInfo(this);
	}

}

/*
 * Answers a client status request by building a GetClientStatusConfirmation from the device:
 * manufacturer and model, Android release, main-memory figures from the Controller's memory list,
 * and battery level. activate fills the confirmation and returns it; clone copies through the copy
 * constructor.
 */
package dravaria.android.pushClient.protokol.automaticMessage;

import dravaria.android.aMobis.data.MemoryInformation;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.pushClient.protokol.AutomaticMessage;
import dravaria.android.pushClient.protokol.Confirmation;
import dravaria.android.pushClient.protokol.PushMessageTypes;

/**
 * Die Nachricht GetClientStatus wird automatisch durch den Pushclient beantwortet.
 * Diese Nachricht sorgt dafür, dass der aktuelle Status des Clients abgefragt werden kann 
 *
 */
public class GetClientStatus extends AutomaticMessage {

	public GetClientStatus(){}
	
	public GetClientStatus(GetClientStatus  msg){
		super(msg);
	}
	
	@Override
	public PushMessageTypes getType() {
		return PushMessageTypes.GetClientStatus;
	}

	@Override
	public Confirmation activate() {
		GetClientStatusConfirmation confmes = new GetClientStatusConfirmation(this);
		
		String oemInfo = String.format("%s-%s", android.os.Build.MANUFACTURER, android.os.Build.MODEL);
		String platformName = "Android " + android.os.Build.VERSION.RELEASE;
		// Only MainMemory entries are used, and if the list held several, the last would overwrite
		// the earlier values. Free and total are scaled by 1024*1024, so 512 becomes 536870912.
		for (MemoryInformation info : Controller.get().device_GetMemoryInfo())
		{
			if (info.get_memoryType() == MemoryInformation.MemoryType.MainMemory)
			{
				confmes.set_availablePhysicalMemory(info.get_freeMemory() * 1024 * 1024 );
				confmes.set_totalPhysicalMemory(info.get_totalMemory()  * 1024 * 1024);
				confmes.set_memoryLoad(info.get_memoryLoad());
			}
		}
		
		confmes.set_oemInfo(oemInfo);
		confmes.set_platformName(platformName);
		// A level outside -128..127, e.g. 200, is skipped and the field keeps its default 0; a
		// level of 85 is cast unchanged.
		int batt = Controller.get().device_getBatteryLevel();
		
		// Nur Werte übernehmen, die in ein Byte passen
		if (batt <= 127 && batt >= -128)
			confmes.set_batteryLifePercent((byte)batt);
		
		return confmes;
	}

	@Override
	public Object clone() {
		return new GetClientStatus(this);
	}

}

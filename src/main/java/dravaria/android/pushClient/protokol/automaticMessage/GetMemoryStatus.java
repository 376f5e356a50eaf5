/*
 * Answers a memory status request by walking the Controller's memory list and copying free and
 * total figures into a GetMemoryStatusConfirmation, which activate returns. Each size is scaled by
 * 1024*1024 before storing, so 2 becomes 2097152.
 */
package dravaria.android.pushClient.protokol.automaticMessage;

import dravaria.android.aMobis.data.MemoryInformation;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.pushClient.protokol.AutomaticMessage;
import dravaria.android.pushClient.protokol.Confirmation;
import dravaria.android.pushClient.protokol.PushMessageTypes;

/**
 * Speicher Status des Geräts abfragen.
 * 
 */
public class GetMemoryStatus extends AutomaticMessage {

	public GetMemoryStatus(){}
	
	public GetMemoryStatus(GetMemoryStatus msg){
		super(msg);
	}
	
	@Override
	public PushMessageTypes getType() {
		return PushMessageTypes.GetMemoryStatus;
	}

	@Override
	public Confirmation activate() {
		GetMemoryStatusConfirmation confMsg = new GetMemoryStatusConfirmation(this);
		
		for (MemoryInformation info : Controller.get().device_GetMemoryInfo())
		{
			// Main memory gives free, total and load; internal storage free space goes to
			// _systemStorageMemory and external storage free space to _systemprogramMemory. Other
			// types are ignored, fields with no matching entry stay 0, and the virtual memory
			// fields are not set here.
			if (info.get_memoryType() == MemoryInformation.MemoryType.MainMemory)
			{
				confMsg.set_availablePhysicalMemory(info.get_freeMemory() * 1024 * 1024 );
				confMsg.set_totalPhysicalMemory(info.get_totalMemory()  * 1024 * 1024);
				confMsg.set_memoryLoad(info.get_memoryLoad());

			}
			else if (info.get_memoryType() == MemoryInformation.MemoryType.InternalStorage)
			{
				confMsg.set_systemStorageMemory (info.get_freeMemory() * 1024 * 1024);
			}
			else if (info.get_memoryType() == MemoryInformation.MemoryType.ExternalStorage)
			{
				confMsg.set_systemprogramMemory(info.get_freeMemory() * 1024 * 1024 );
			}
		}
		return confMsg;
	}

	@Override
	public Object clone() {
		return new GetMemoryStatus(this);
	}

}

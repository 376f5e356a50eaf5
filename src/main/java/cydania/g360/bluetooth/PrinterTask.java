/*
 * Runs printer work off the UI thread and reports the result to a Handler. The printer port name
 * and Bluetooth address are stored in preferences, either by setPortInfo or by the picker that
 * doBTPrinterPortDiscovery shows. doInBackground reads the stored port name to choose the printer
 * family. In print mode it sends the bitmap through the StarIO library or as an ExPCL document and
 * posts message 72. In check mode it queries the printer status and posts message 75, adding the
 * reference GUID when set. Message 76 is posted when no port is configured.
 */
package cydania.g360.bluetooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.starmicronics.stario.PortInfo;

import datamaxoneil.connection.ConnectionBase;
import datamaxoneil.connection.Connection_Bluetooth;
import datamaxoneil.printer.DocumentExPCL_LP;
import datamaxoneil.printer.configuration.expcl.GeneralStatus_ExPCL;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.bluetooth.stariosdk.PrinterFunctions;
import cydania.g360.data.value.Item;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PrinterTask extends AsyncTask<Void, Void, Void>{
	

private static final int PRINTER_STATE_ONLINE = 1;
private static final int PRINTER_STATE_OFFLINE = 2;
private static final int PRINTER_STATUS_COVER_OPEN = 3;
private static final int PRINTER_STATUS_PAPEREMPTY = 4;
private static final int PRINTER_STATE_ERROR = 5;

private static final int PRINTER_TYPE_UNKNOWN = 0;
private static final int PRINTER_TYPE_STARIO = 1;
private static final int PRINTER_TYPE_APEX = 2;

	
private static final int MODE_PRINT = 0;
/**
 * In check mode the task only queries printer status; MODE_PRINT is set by the bitmap constructor.
 */
public static final int MODE_CHECK = 1;

private int mode;
private Context context;
private Bitmap image;
private UUID refGuid;
private Handler handler;

/**
 * Constructor for Check Callback
 */
public PrinterTask(Handler h, Context c, int mode){
	this.mode = mode;
	this.handler = h;
	this.context = c;
}

/**
 * Constructor for Print Callback
 */
public PrinterTask(Bitmap img, Handler h, Context c){
	this.image = img;
	this.handler = h;
	this.context = c;
	this.mode = MODE_PRINT;
}

private static int initPrinterType(Context ctx){
	String str = getPortInfo(ctx);
	if(str == null){
		// no printer port configured yet
		return PRINTER_TYPE_UNKNOWN;
	}
	// A name starting with "BT:STAR" selects StarIO. Every other stored name selects APEX, because
	// startsWith("") is always true, so only a missing name gives UNKNOWN.
	return
			str.startsWith("BT:STAR") ? PRINTER_TYPE_STARIO:
				str.startsWith("BT:APEX") || str.startsWith("") ? PRINTER_TYPE_APEX:PRINTER_TYPE_UNKNOWN;
}

public static String getPortInfo(Context ctx){
	return PreferenceHelper.getString(ctx, "m_portName", null);
}

public static void setPortInfo(String portInfo, Context ctx){
	PreferenceHelper.saveString(ctx, "m_portName", portInfo);
}

private static String getPortAddress(Context ctx){
	return PreferenceHelper.getString(ctx, "m_portAddress", null);
}

private static void setPortAddress(String portAddress, Context ctx){
	PreferenceHelper.saveString(ctx, "m_portAddress", portAddress);
}

/**
 * The user picks one of the discovered ports. Only the first picked item is used: its key is
 * stored as the port name and its description as the address for APEX connections, then a new
 * printer task is started.
 */
public static void doBTPrinterPortDiscovery(final ActMoment context) {
	 List<PortInfo> printers = PrinterFunctions.portDiscovery(context);

	  if (printers != null && printers.size() > 0) {
		  PickerDialogHandler.ItemListPickerDialog dlg = PickerDialogHandler.ItemListPickerDialog.newInstance(new PickerDialogHandler.OnListElementsPickedListener(){
					
			@Override
			public void OnListElementsPicked(List<Item> pickedItems) {
				PrinterTask.setPortInfo(pickedItems.get(0).getiKey(), context);
				PrinterTask.setPortAddress(pickedItems.get(0).getDescription(), context);
				context.startPrinterTask(null);
			}

			@Override
			public void OnComboBoxFilled(String selectedVal) {
			}
			
			@Override
			public void OnListDismissed() {
				
			}
		});
		  List<Item> items = new ArrayList<Item>();
		  for(PortInfo p: printers){
			  items.add(new Item(p.getPortName(), p.getPortName(), p.getMacAddress()));
		  }
		  dlg.setItems(items);
		  dlg.setHeaderIcon(R.drawable.bluetooth);
		  dlg.setHeaderText(ActMoment.getCustomString(context, R.string.DEVSTATBLUETOOTH));
		  context.showDialogFragment(dlg,  "bluetoothport");
	  }else{
		  Toast.makeText(context, ActMoment.getCustomString(context, R.string.BT_CONNECT_DEVICE_NO_SUCCESS),
					Toast.LENGTH_SHORT).show();
	  }
}

public static String getPrintCodeString(int code, Context ctx){
	if(code==PRINTER_STATUS_COVER_OPEN){
		return ActMoment.getCustomString(ctx, R.string.PRINTER_COVER_OPEN);
	}
	if(code == PRINTER_STATUS_PAPEREMPTY){
		return ActMoment.getCustomString(ctx, R.string.PRINTER_PAPEREMPTY);
	}
	if (code==PRINTER_STATE_OFFLINE){
		return ActMoment.getCustomString(ctx, R.string.PRINTER_OFFLINE);
	}
	if(code == PrinterTask.PRINTER_STATE_ERROR){
		return ActMoment.getCustomString(ctx, R.string.PRINTER_NOT_REACHABLE);
	}
	// Codes without a message, including PRINTER_STATE_ONLINE, come back as their number, so 1
	// gives "1".
	return String.valueOf(code);
}

public void setRefGuid(UUID refGuid) {
	this.refGuid = refGuid;
}

	@Override
	protected Void doInBackground(Void... params) {
		// ERROR stays the result whenever a library call throws before a result is assigned.
		int result = PRINTER_STATE_ERROR;
		
		int typeID = initPrinterType(context);
		if(typeID == PRINTER_TYPE_UNKNOWN){
			//empty getPrinter configuration
			handler.sendEmptyMessage(76);
			return null;
		}
		
		if(mode == MODE_PRINT){
			
			if(typeID == PRINTER_TYPE_STARIO){
				
				//Print via StarIO Library
				PrinterFunctions.RasterCommand cmd = PrinterFunctions.RasterCommand.Graphics;
				Log.i("PRINTIMAGE","Image Dimension: " + image.getWidth() + "" + image.getHeight());
				result = PrinterFunctions.PrintBitmap(context, getPortInfo(context), PrinterFunctions.BT_SETTING_PORTABLE, image, 384, false, cmd);
				
			}
			else if(typeID == PRINTER_TYPE_APEX){
				
				//Print via AllInOne Library
				try {
			        
					//connection to printer
					ConnectionBase conn = Connection_Bluetooth.createClient(getPortAddress(context));
					conn.open();
					
					//build a apex label
					DocumentExPCL_LP doc = new DocumentExPCL_LP(3);
					int paperWidth = 384;
					// The bitmap is scaled to 384 pixels wide with its aspect ratio kept, so an
					// 800×1200 image becomes 384×576.
					float proportions = ((float)image.getHeight())/((float)image.getWidth());
					int newHeigth = (int)(proportions*paperWidth);
					image = Bitmap.createScaledBitmap(image, paperWidth, newHeigth, false);
					
					doc.writeImage(image, 384);
					byte[] data = doc.getDocumentData();
					//send the label to the printer
					conn.write(data);
					
					conn.close();
					result = PRINTER_STATE_ONLINE;
					
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
			// call the callback function and let it handle error stuff
			handler.obtainMessage(72, Integer.valueOf(result)).sendToTarget();
			
		}else if(mode == MODE_CHECK){
			
			if(typeID == PRINTER_TYPE_STARIO){
				//Stario Type
				result = PrinterFunctions.CheckStatus(context);
				
			}else if(typeID == PRINTER_TYPE_APEX){
			
				try {
					int state = PRINTER_STATE_OFFLINE;
			        //connection to printer
					ConnectionBase conn = Connection_Bluetooth.createClient(getPortAddress(context));
					// When the connection cannot be opened, the state stays OFFLINE.
					boolean opened = conn.open();
					if (opened == false) {
						Log.i("APEX","NO CONNECTION TO OPEN");
			        } else {
			        	
			        	GeneralStatus_ExPCL generalStatus = new GeneralStatus_ExPCL();
			        	generalStatus.queryPrinter(conn, 1000);
			        	// No valid reply within the 1000 timeout gives ERROR; any valid reply
			        	// counts as ONLINE.
			        	if (!generalStatus.getValid()) {
			        		Log.i("APEX","No response from printer\r\n");
			        		state=PRINTER_STATE_ERROR;
			        	}else{
			        		Log.i("APEX",String.format("Battery Voltage: %d\n",
			        				generalStatus.getBatteryVoltage()));
			        		state=PRINTER_STATE_ONLINE;
			        	}
			        	
			        	conn.close();
			        }
					result = state;
				} catch (Exception x) {
					x.printStackTrace();
				}
			}else{
				result = 0;
			}
			
			// The status code travels in arg1, and the optional TASKID bundle lets the receiver
			// link the reply to a task.
			Message msg = handler.obtainMessage(75, result, 0);
			if(refGuid != null){
				Bundle b = new Bundle();
				b.putSerializable("TASKID", refGuid);
				msg.setData(b);
			}
			msg.sendToTarget();
		}
		return null;
	}
}

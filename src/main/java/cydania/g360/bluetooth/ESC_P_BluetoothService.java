/*
 * Turns a task's layout description into a stream of printer bytes for a Bluetooth printer,
 * building on the connection handling inherited from BluetoothService. writeTaskLayout walks the
 * layout's rows and cells, splits each cell's text into literal text and $…$ placeholders with
 * parseContent, resolves each placeholder from the task slot, and reads per-cell styles with
 * initElementStyle. The basic and formatting writers each push one byte sequence through write.
 * writeEnd closes each printout and posts message 11 with "FINISHED" to the listener handler, so
 * every complete print should end with it.
 */
package cydania.g360.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.data.task.TaskAddress;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class ESC_P_BluetoothService extends BluetoothService {

	/**
	 * Typeface codes, sent as the single argument byte of setTypeface.
	 */
	public static final int TYPEFACE_ROMAN = 0x00;
	public static final int TYPEFACE_SANSSERIF = 0x01;
	public static final int TYPEFACE_COURIER = 0x02;
	public static final int TYPEFACE_PRESTIGE = 0x03;
	public static final int TYPEFACE_SCRIPT = 0x04;
	
	/**
	 * International character set codes for setCharacterSet; each fits in that method's one
	 * argument byte.
	 */
	public static final int CHARSET_USA= 0x0000;
	public static final int CHARSET_FRANCE = 0x0001;
	public static final int CHARSET_GERMAN = 0x0002;
	public static final int CHARSET_UK = 0x0003;
	public static final int CHARSET_SPAIN = 0x0007;
	public static final int CHARSET_ITALY = 0x0006;
	public static final int CHARSET_LATAMERICA = 0x000C;
	
	public ESC_P_BluetoothService(Context c, Handler listener, boolean secure) {	
		super(c, listener, secure);
	}
	

	/**
	 * Called whenever our discovery scanner has discovered a "linked" device
	 * and tells us we should connect to it!
	 */
	protected boolean onBluetoothDeviceFound(BluetoothDevice device){
		// Only devices whose major Bluetooth class equals 0x600 are accepted and connected to;
		// returning false lets the caller keep scanning.
		if(device.getBluetoothClass().getMajorDeviceClass() == 0x600){
			super.onBluetoothDeviceFound(device);
			this.connect(device);
			return true;
		}else{
			return false;
		}
	}
	
	//////////////// main print function deciders ////////////////
	/**
	 * Prints a task onto a receipt using the layout of its task description
	 */
	public void writeTaskLayout(TaskSlot slot){
		
		kXMLElement layout = slot.getTask().getTaskDescription().getTaskLayout();
		
		// A missing or empty layout returns before anything is written, so writeEnd is not called
		// and no finished message is sent.
		if(layout == null || layout.countChildren()<=0){
			return;
		}
		
		//just to make sure we have a clean set
		ArrayList<String> arrFinal = new ArrayList<String>();
		boolean showLabel;
		
		this.writeNewLine();
		this.writeNewLine();
		
		//iterate through all task attributes and extract them into repeatable elements
		for(kXMLElement child : layout.getChildren()){
			for(kXMLElement element : child.getChildren()){
				String sContent = element.getContents().trim();
				boolean count = false;
				// For example, "Name: $body.name$" becomes the tokens "Name: " and "$body.name";
				// tokens starting with '$' are placeholders and all others are printed as text.
				arrFinal = parseContent(sContent);
				
				// With count="true", a body placeholder prints how many attribute nodes carry that
				// name instead of the attribute's value.
				if(element.getProperty("count") != null){					
					if(element.getProperty("count").equals("true")){	
						//write attribute count instead of the value
						count = true;
					}
				}
				for(String str : arrFinal){
					String str2 = "";
					String str3 = "";
					if(str.startsWith("$")){
						showLabel = true;
					
						String str_real = str.substring(1);
						// Only the part after the first '.' is kept as the attribute key, so
						// "body.addr.city" becomes "addr.city".
						if(str_real.startsWith("body")){
							str_real = str_real.substring(str_real.indexOf('.')+1);
							ObjectAttributeDesc objDesc = null;
							String codeLabel = "";
							String addValue1 = "";
							if(count == false){
								objDesc = slot.getTask().getTaskDescription().getTaskAttributeDesc(str_real);
							
								if(objDesc != null){
									codeLabel = objDesc.getLabel();
								
									// For types 9 and 13 a dotted key selects one address field,
									// so "addr.city" gives addValue1 "city" and attribute "addr".
									// A key without a dot makes addValue1 the whole key, because
									// indexOf returns -1 and substring starts at 0.
									if((objDesc.getType() == 9 || objDesc.getType() == 13)){
										if(!str_real.endsWith(codeLabel)){
											addValue1 = str_real.substring(str_real.indexOf('.')+1,str_real.length());
											if(str_real.contains(".")){
												str_real = str_real.substring(0,str_real.indexOf('.'));
											}
										}
									}
								
									ObjectAttribute obj = slot.getTask().getTaskAttribute(str_real);
								
									// When a sub-field was requested, the raw value is dropped
									// here and replaced by that field's value below.
									if(obj != null && obj.getValue() != null && addValue1.equals("")){
										str2 = obj.getValue();
									}else{
										str2 = "";
									}
								
									if(obj != null && (objDesc.getType()==9 || objDesc.getType()==13)){
										TaskAddress tad = obj.parseAddress();
										// addValue1 equal to the attribute key means no sub-field
										// was requested, so the whole value is printed.
										if(addValue1.equals(str_real)){
											if(obj.getValue() != null){
												str2 = obj.getValue();
											}
										}else if(!addValue1.equals("") && !addValue1.equals(str_real) && tad != null){
											str2 += tad.getValueForKey(addValue1);
											codeLabel = tad.getLabelForKey(addValue1);
										}
										// The text "Österreich" is removed from address values
										// before printing.
										if(str2.contains("Österreich")){
											str2 = str2.replace("Österreich", "");
										}
									}else if(objDesc.getType()==4){
										if(str2.equals("true")){str2="";}else{str2="Nein";}
									}
								}else{
									str2 = "";
									codeLabel = "";
								}
							}else{
								// str2 is still empty here, so += turns the node count into its
								// decimal text, for example "3".
								str2 += slot.getTask().getBody().get_kXMLNode("attributes").get_AllkXMLNodeByProperty("name", str_real).size();
							}
						//make sure a placeholder is set if no value can be found
							if(str2 == null || str2.equals("")){
								str2 = ActMoment.getCustomString(context, R.string.T_TDNoData);
							}
							str3 = codeLabel;
						}else if(str_real.startsWith("meta")){
							str_real = str_real.substring(str_real.indexOf('.')+1);
							str3 = str_real;
							// Meta placeholders print the key as label and the task constant's
							// label as value.
							str2 = slot.getTask().getTaskDescription().getTaskConstant(str_real).getLabel();
						}else if(str_real.equals("time")){
							Log.i("Bluetooth","FROM: "+ slot.getSlotFromDate(context) + " " + slot.getSlotFromTime() + "" +
									slot.getSlotToDate(context) + " " + slot.getSlotToTime()
									);
							
							Date dateFrom = slot.getPlannedFrom();
						
							Date dateTo = slot.getPlannedTo();
							str3 = "Zeit";
							if(dateFrom != null && dateTo != null){
								    // Everything from the last '.' of the date is cut, so a
								    // day.month.year date prints as day.month followed by the
								    // start time and '-'.
								    str2 = slot.getSlotFromDate(context).substring(0,slot.getSlotFromDate(context).lastIndexOf('.')) + " " +
											slot.getSlotFromTime() + "-";
								
									// On the same day, or for a circle slot, only the end time
									// follows the dash; otherwise the shortened end date is
									// repeated before it.
									if(slot.getSlotFromDate(context).equals(slot.getSlotToDate(context))|| slot.isCircleSlot()){
										str2 += slot.getSlotToTime();
									}else{
										str2 += slot.getSlotToDate(context).substring(0, slot.getSlotToDate(context).lastIndexOf('.')) +
											" " + slot.getSlotToTime();
									}
							}else{
								str2 = ActMoment.getCustomString(context, R.string.T_TaskNoFix);
							}
							
						}else if(str_real.equals("from") || str_real.equals("plannedFrom")){
							if(slot.getPlannedFrom() == null){
								str2 = ActMoment.getCustomString(context, R.string.T_TaskNoFix);
							}else{
								str2 = DateHelpers.getDateTimeSimpleFromTime(slot.getPlannedFrom().getTime(), context);
							}
							str3 = "Zeit";
						}else if(str_real.equals("")){
								if(slot.getPlannedTo() == null){
									str2 = ActMoment.getCustomString(context, R.string.T_TaskNoFix);
								}else{
									str2 = DateHelpers.getDateTimeSimpleFromTime(slot.getPlannedTo().getTime(), context);
								}
								str3 = "Zeit";
						}else if(str_real.equals("duration")){
							str3 = "Dauer";
							str2 = String.valueOf(slot.getDuration());
						}else if(str_real.equals("")){
							str3 = "Key";
							str2 = slot.getTask().getForeignKey();
						}else{
							str2 =  "";
							str3 =  "";
							showLabel = false;
						}
						
					}else{
						//just text wanna be here
						str3 = "";
						str2 += str;
						showLabel = false;
					}
					
					HashMap<String, String> styleItems = null;
					// The style property has the form "KEY=Value;KEY=Value". A label is shown only
					// when SHOWLABEL is exactly "True" and the token was a placeholder; a cell
					// without a style never shows labels.
					if(element.getProperty("style")!=null){
						styleItems = initElementStyle(element.getProperty("style"));
						if(styleItems.size()>0 && styleItems.get("SHOWLABEL") != null
								&& styleItems.get("SHOWLABEL").equals("True") && showLabel == true){
							showLabel = true;
						}else{
							showLabel = false;
						}
					}else{
						showLabel = false;
					}
					
					
					// A cell is written only when its value is not the no-data string, and when a
					// label is wanted it must also be non-empty; otherwise the whole cell is
					// skipped.
					if(showLabel == true &&(!str3.equals("") && !str2.equals(ActMoment.getCustomString(context, R.string.T_TDNoData)))
							|| (showLabel == false && !str2.equals(ActMoment.getCustomString(context, R.string.T_TDNoData)))){
					
						if(showLabel==true && !str3.equals("")){
							this.setBoldFont();
							this.writeString(str3+": ");
							this.setCancelBoldFont();
						}
					
						// TEXTSTYLE=Bold prints the value bold and double-struck; both are
						// cancelled after every value, whatever the style.
						if(styleItems != null && styleItems.get("TEXTSTYLE") != null){
							if(styleItems.get("TEXTSTYLE").equals("Bold")){
								this.setBoldFont();
								this.setDoubleStrike();
							}
						}
						
						this.writeString(str2);
						this.setCancelBoldFont();
						this.setCancelDoubleStrike();
					}
				}
				this.writeTabHorizontal();
			}
			// A newline after each row's cells ends that row.
			this.writeNewLine();
		}
		// Two blank lines feed the paper before writeEnd closes the printout.
		this.writeNewLine();
		this.writeNewLine();
		this.writeEnd();
	}
	 	
	/**
	 * The output is framed with two newlines before and after and closed by writeEnd, so the
	 * handler also gets the finished message.
	 */
	public void writeBarCode(int typeID){
		
		
		this.writeNewLine();
		this.writeNewLine();
		
		write(new byte[] {});
		write(new byte[] {});
		
		//end by newline and end char
		
		this.writeNewLine();
		this.writeNewLine();
		this.writeEnd();
		
	}
 
	
	 ////////////////// basic print functions ///////////////////
	
	public void writeString(String text){
		try {
			
			// Select print content
			byte[] data2 = text.getBytes("ISO-8859-1");

			write(data2);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
		
	public void writeTabHorizontal(){
		// Select horizontal tab
		byte[] data = new byte[] {};
		write(data);
	}
	public void writeTabVeritcal(){
		// Select vertical tab
		byte[] data = new byte[] {};
		write(data);
	}
	
	public void writeNewLine(){
		// Print line feed
		byte[] data = {'\n', 0};
		write(data);
	}
		
	public void writeEnd(){
		byte[] data = new byte[] {};
		write(data);
		// Message 11 with arg1 1 and "FINISHED" tells the listener that a printout is complete.
		mHandler.obtainMessage(11, 1, -1, "FINISHED").sendToTarget();
	}
		
	//////////////////  formatting print functions ///////////////////

	public void setCharacterSet(int charset){
		// Define international charset
		byte[] data = {0x1B, 'R', (byte)charset};
		write(data);
	}
	
	public void setLeftMargin(int size){
		// Set left margin
		byte[] data = {0x1B, 'l', (byte)size};
		write(data);
	}
	
	public void setRightMargin(int size){
		// Set right margin
		byte[] data = {0x1B, 'Q', (byte)size};
		write(data);
	}
	
	public void setTypeface(int face){
		// Select writing typeface
		byte[] data = {0x1B, 'k', (byte)face};
		write(data);
	}
	
	public void setSizeDouble(){
		// double height, double width
		byte[] data = {};
		write(data);
	}
	public void setCancelSizeDouble(){
		// Cancel double height, double width
		byte[] data = {};
		write(data);
	}
	
	public void setBoldFont(){	
		// Select form 'bold'
		byte[] data = {};
		write(data);
	}
	public void setCancelBoldFont(){	
		// Cancel form 'bold'
		byte[] data = {};
		write(data);
	}
	
	public void setDoubleStrike(){
		byte[] data = {};
		write(data);
	}
	
	public void setCancelDoubleStrike(){
		byte[] data = {};
		write(data);
	}
	
	public void setItalicFont(){
		// Select form 'italic'
		byte[] data = {};
		write(data);
	}
	
	public void setCancelItalicFont(){
		// Cancel form 'italic'
		byte[] data = {};
		write(data);
	}
	
	public void setTabHorizontalSize(int pos){
		// Horizontal tabulator positions
		byte[] data = {0x1B, 'D', (byte)pos};
		write(data);
	}
	
	public void setTabVerticalSize(int pos){
		// Vertical tabulator paging positions
		byte[] data = {0x1B, 'B', (byte)pos};
		write(data);
	}
	
	public void setUnderlineMode(){
		// Underline mode on/off
		byte[] data = {};
		write(data);
	}
	public void setCancelUnderlineMode(){
		// Underline mode on/off
		byte[] data = {};
		write(data);
	}
	
	
	//////////////////// Testprint ////////////////////
	public void sendESC_P_TestTicket(){
		
		this.writeNewLine();
		this.writeNewLine();
		
		this.writeString("Datum:");
		this.writeTabHorizontal();
		this.writeTabHorizontal();
		this.setBoldFont();
		this.writeString("");
		this.setCancelBoldFont();
		this.writeNewLine();
		this.writeString("");
		this.writeTabHorizontal();
		this.setBoldFont();
		this.writeString("");
		this.setCancelBoldFont();
		this.writeNewLine();
		this.writeString("Farbe:");
		this.writeTabHorizontal();
		this.writeTabHorizontal();
		this.setBoldFont();
		this.writeString("");
		this.setCancelBoldFont();
		this.writeNewLine();
		this.writeString("Kennzeichen:");
		this.writeTabHorizontal();
		this.setBoldFont();
		this.writeString("");
		this.setCancelBoldFont();
		this.writeNewLine();
		this.writeNewLine();
		this.writeString("Grund:");
		this.writeNewLine();
		this.writeString("Sie sind nicht berechtigt auf diesem Areal zu parken");
		this.writeNewLine();
		this.writeNewLine();
		this.writeString("Die Strafe ist innerhalb von 14 Tagen zu begleichen");
		this.writeNewLine();
		this.writeNewLine();
		this.writeString("Anzeige erstattet durch:");
		this.writeNewLine();
		this.writeString("Beispiel Parkservice GmbH");
		this.writeNewLine();
		this.writeNewLine();
		this.writeNewLine();
		this.writeNewLine();
		
		
		this.writeEnd();
		
	}
	////////////////// helper functions ///////////////////
	private ArrayList<String> parseContent(String sContent){
		// Null or empty content yields an empty list, so the cell prints no tokens.
		if(sContent == null || sContent.equals("")){
			return new ArrayList<String>();
		}
		ArrayList<String> arrFinal = new ArrayList<String>();
		String sSplit1 = "";
		String sSplit2 = "";
		
		while(sContent.length()>0){
			// A '$' with a matching '$' later becomes one token, "$" plus the enclosed name, with
			// the closing '$' dropped.
			if(sContent.startsWith("$") && sContent.indexOf('$', 1) != -1){
				sSplit1 = sContent.substring(1);
				sSplit2 = sSplit1.substring(0,sSplit1.indexOf('$'));
				sContent = sSplit1.substring(sSplit1.indexOf('$')+1);
				arrFinal.add("$"+sSplit2);
			}else{
				//a '$' without a closing '$' stays text
				if(sContent.indexOf('$') != -1 && sContent.indexOf('$', sContent.indexOf('$')+1) != -1){
					sSplit1 = sContent.substring(0,sContent.indexOf('$'));
					sSplit2 = sContent.substring(sContent.indexOf('$'));
					sContent = sSplit2;
					sSplit2 = "";
				}else{
					sSplit1 = sContent;
					sContent = "";
					sSplit2 = "";
				}
				arrFinal.add(sSplit1);
			}
		}
		return arrFinal;
	}
	/**
	 * Each ';'-separated part must contain '='. The text before it becomes the key and the text
	 * after it the value, and a repeated key keeps its last value.
	 */
	private HashMap<String, String> initElementStyle(String str){
		HashMap<String, String> finalMap = new HashMap<String, String>();
		//Split string into parts
		if(str.indexOf(';') != -1){
			//Several parts to deal with
			Vector<String> vc = StringHelpers.splitString(str, ';');
			for(int i = 0; i<vc.size(); i++){	
				finalMap.put(vc.elementAt(i).substring(0, vc.elementAt(i).indexOf('=')),
						vc.elementAt(i).substring(vc.elementAt(i).indexOf('=')+1));
			}
		}else{
			//Single part to deal with
			finalMap.put(str.substring(0, str.indexOf('=')),
					str.substring(str.indexOf('=')+1));
		}
		return finalMap;
	}
}

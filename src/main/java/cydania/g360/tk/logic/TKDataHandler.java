/*
 * Supplies the fixed data behind the safety checklist screen: four named groups of items with
 * German labels and starting states, the four risk levels offered for selection, and the mapping
 * from a state number to an icon. TKSafetyExtendedListAdapter uses that mapping to draw both group
 * and item rows. The state numbers 0 to 3 mean the same colour in every method here. A separate
 * check decides whether a task slot's task type permits a repair task.
 */
package cydania.g360.tk.logic;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cydania.g360.R;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.value.Item;
import cydania.g360.tk.data.TKSafetyItem;
import cydania.g360.tk.view.TKSafetyItemViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TKDataHandler {
	
	public static List<TKSafetyItemViewGroup> createSafetyItems(){
		
		List<TKSafetyItemViewGroup> list = new ArrayList<TKSafetyItemViewGroup>();
		List<TKSafetyItem> itemList = new ArrayList<TKSafetyItem>();
		
		// The third argument is the item's starting state, the same 0–3 number later passed to
		// getImageResourceForTKSafetyItem; 1 here starts as the green icon.
		itemList.add(new TKSafetyItem("Beleuchtung (Zg MR)", "Zugang zum Maschinenraum", 0));
		itemList.add(new TKSafetyItem("Leitern / Aufstiege", "Zugang zum Maschinenraum", 1));
		itemList.add(new TKSafetyItem("Wege", "Zugang zum Maschinenraum", 0));
		
		TKSafetyItemViewGroup group = new TKSafetyItemViewGroup(itemList, "Zugang zum Maschinenraum");
		list.add(group);
		
		// A new list is needed for each group because TKSafetyItemViewGroup keeps the list it is
		// given by reference; clearing and reusing one list would empty or merge the groups
		// already added.
		itemList = new ArrayList<TKSafetyItem>();
		
		itemList.add(new TKSafetyItem("Absturzgefahr", "Kabinendach", 0));
		itemList.add(new TKSafetyItem("Einzugsgefahr (KD)", "Kabinendach" , 1));
		itemList.add(new TKSafetyItem("Gegengewicht / Nachbaraufzug", "Kabinendach" , 2));
		
		group = new TKSafetyItemViewGroup(itemList, "Kabinendach");
		list.add(group);
		
		itemList = new ArrayList<TKSafetyItem>();
		
		itemList.add(new TKSafetyItem("elektrische Berührungssicherung", "Maschinenraum", 0));
		itemList.add(new TKSafetyItem("Einzugsgefahr (MR)", "Maschinenraum", 0));
		itemList.add(new TKSafetyItem("Beleuchtung (MR)", "Maschinenraum", 0));
		
		group = new TKSafetyItemViewGroup(itemList, "Maschinenraum");
		list.add(group);
		
		itemList = new ArrayList<TKSafetyItem>();
		
		itemList.add(new TKSafetyItem("Beleuchtung (FS u. SG)", "Fahrschacht und Schachtgruppe", 0));
		itemList.add(new TKSafetyItem("Schachtsperrung", "Fahrschacht und Schachtgruppe" , 1));
		itemList.add(new TKSafetyItem("Grubenleiter", "Fahrschacht und Schachtgruppe", 1));
		
		group = new TKSafetyItemViewGroup(itemList, "Fahrschacht und Schachtgruppe");
		list.add(group);
		
		return list;
		
	}
	
	public static List<Item> getTKSafetyItemList(Context context){
		
		List<Item> list = new ArrayList<Item>();
		
		// The value strings match the state numbers and colours used by
		// getImageResourceForTKSafetyItem ("1" green, "2" orange, "3" red, "0" blue), even though
		// "0" is listed last.
		Item i = new Item("niedriges Risiko", "1");
		i.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_close_circle_green_18dp));
		list.add(i);
		
		i = new Item("mittleres Risiko", "2");
		i.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_close_circle_orange_18dp));
		list.add(i);
		
		i = new Item("hohes Risiko", "3");
		i.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_close_circle_red_18dp));
		list.add(i);
		
		i = new Item("geringes Risiko", "0");
		i.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_close_circle_blue_18dp));
		list.add(i);
		
		return list;
		
	}
	
	public static boolean allowRepairTask(TaskSlot ts){
		
		// The task slot and every object along this chain must be non-null, otherwise a
		// NullPointerException is thrown.
		String taskType = ts.getTask().getTaskDescription().getTaskKey();
		// TextUtils.isEmpty covers both null and ""; after that, only the exact, case-sensitive
		// keys "Wartung" and "Störung" return true.
		return (!TextUtils.isEmpty(taskType) &&
				(taskType.equals("Wartung") || taskType.equals("Störung")));
		
	}
	
	public static int getImageResourceForTKSafetyItem(int state){
		switch (state) {
		case 0:
			return R.drawable.ic_close_circle_blue_18dp;
		case 1:
			return R.drawable.ic_close_circle_green_18dp;
		case 2:
			return R.drawable.ic_close_circle_orange_18dp;
		case 3:
			return R.drawable.ic_close_circle_red_18dp;
		// Negative states and states above 3 fall back to the same blue icon as state 0.
		default:
			return R.drawable.ic_close_circle_blue_18dp;
		}
	}

}

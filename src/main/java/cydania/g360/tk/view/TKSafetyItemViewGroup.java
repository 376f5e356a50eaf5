/*
 * Pairs a group name with the list of safety items it holds, keeping that list by reference, and
 * derives one state for the whole group.
 */
package cydania.g360.tk.view;

import cydania.g360.tk.data.TKSafetyItem;

import java.util.List;

public class TKSafetyItemViewGroup {

	private List<TKSafetyItem> itemList;
	private String groupName;

	public TKSafetyItemViewGroup(List<TKSafetyItem> itemList, String groupName){
		this.itemList = itemList;
		this.groupName = groupName;
	}
	
	public List<TKSafetyItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<TKSafetyItem> itemList) {
		this.itemList = itemList;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	/**
	 * Returns the highest item state, so items 0, 1, 1 give 1; an empty list gives 0, and a null
	 * list throws.
	 */
	public int getGroupSafetyState(){
		
		int i = 0;
		
		for(TKSafetyItem tksi : itemList){
			
			if(tksi.getState() > i)
				i = tksi.getState();
			
		}
		
		return i;
		
	}
	
}

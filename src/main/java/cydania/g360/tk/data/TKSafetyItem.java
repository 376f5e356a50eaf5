package cydania.g360.tk.data;

/**
 * One safety check item of a group, with its state (0 = ok, higher = more severe).
 */
public class TKSafetyItem {

	private String itemName;
	private String groupName;
	private int state;

	public TKSafetyItem(String itemName, String groupName, int state){
		this.itemName = itemName;
		this.groupName = groupName;
		this.state = state;
	}

	public String getItemName() {
		return itemName;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}

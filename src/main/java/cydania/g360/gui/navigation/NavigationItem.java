package cydania.g360.gui.navigation;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the navigation drawer: a name, an action id, a priority and a left icon. Groups hold
 * their entries as sub items, ordered by priority.
 */
public class NavigationItem {

	private String name;
	private String id;
	private int priority;
	private int leftImage;
	private boolean imageItem;
	private List<NavigationItem> subItems = new ArrayList<NavigationItem>();

	public NavigationItem(String name, String id, int priority, int leftImage) {
		this.name = name;
		this.id = id;
		this.priority = priority;
		this.leftImage = leftImage;
	}

	/**
	 * Entries of equal priority keep the order in which they were added.
	 */
	public void addItem(NavigationItem item) {
		int i = subItems.size();
		while (i > 0 && subItems.get(i - 1).getPriority() > item.getPriority())
			i--;
		subItems.add(i, item);
	}

	public boolean hasSubItems() {
		return !subItems.isEmpty();
	}

	public List<NavigationItem> getSubItems() {
		return subItems;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public int getPriority() {
		return priority;
	}

	public int getLeftImage() {
		return leftImage;
	}

	public boolean isImageItem() {
		return imageItem;
	}

	public void setImageItem(boolean imageItem) {
		this.imageItem = imageItem;
	}
}

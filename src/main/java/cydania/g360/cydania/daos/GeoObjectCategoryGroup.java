/*
 * Groups geo object categories under a module name. Groups sort by that name, and a group's
 * visibility is derived from its categories' client visibility.
 */
package cydania.g360.cydania.daos;

import cydania.g360.data.geoobjects.GeoObjectCategory;

import java.util.ArrayList;
import java.util.List;

public class GeoObjectCategoryGroup implements Comparable<GeoObjectCategoryGroup>
{
    private String modulName;
    private List<GeoObjectCategory> categoryList;
	private boolean visible;
	/**
	 * This flag is not changed by any method here except its setter.
	 */
	private boolean defaultGroup = false;
	
	public GeoObjectCategoryGroup(String modulName)
	{
		this.modulName = modulName;
	}
	
	public GeoObjectCategoryGroup(String modulName, List<GeoObjectCategory> categoryList)
	{
		this.modulName = modulName;
		this.categoryList = categoryList;
	}

	public boolean isDefaultGroup()
	{
		return defaultGroup;
	}

	public void setDefaultGroup(boolean defaultGroup)
	{
		this.defaultGroup = defaultGroup;
	}
	
	public String getModulName()
	{
		return modulName;
	}
	
	public List<GeoObjectCategory> getCategoryList()
	{
		return categoryList;
	}
	
	public void addCategory(GeoObjectCategory category)
	{
		// The one-argument constructor leaves the list null, so the first add creates it.
		if(categoryList == null)
		{
			categoryList = new ArrayList<GeoObjectCategory>();
		}
		
		categoryList.add(category);
	}
	
	public boolean isVisible()
	{
		return visible;
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	@Override
	public int compareTo(GeoObjectCategoryGroup other)
	{
		// Uses case-sensitive String ordering and throws NullPointerException if either module
		// name is null.
		return this.modulName.compareTo(other.getModulName());
	}
	
	/**
	 * The group becomes visible only when every category is client-visible. A null or empty list
	 * leaves no hidden category, so the group becomes visible.
	 */
	public void updateGroupVisibility()
	{
		boolean hasHidden = false;
		
		for(GeoObjectCategory cat : categoryList != null ? categoryList : new ArrayList<GeoObjectCategory>())
		{
			if(!cat.isClientVisible())
			{
				hasHidden = true;
			}
		}
		this.setVisible(!hasHidden);
	}
}

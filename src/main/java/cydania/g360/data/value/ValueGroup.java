/*
 * Groups value descriptions under a label and description that can be localized, keeping the
 * members sorted by ascending priority. A group is built either from an XML definition node or
 * from explicit fields, and the getters resolve text for the device's default language.
 */
package cydania.g360.data.value;

import android.text.TextUtils;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.logic.datahandler.TextLookUpHandler;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ValueGroup extends AbstractMomentEntity<UUID>
{

	private int priority;

	private String label;
	private String description;

	private Hashtable<String, String> langLabel;
	private Hashtable<String, String> langDescription;

	private List<ValueDescription> groupVDs;

	/**
	 * Expects an ObjectId property holding a UUID string, an integer priority child, and label and
	 * description nodes whose properties form the per-language tables.
	 */
	public ValueGroup (kXMLElement dd)
	{
		super (UUID.class);

		setId (UUID.fromString (dd.getProperty ("ObjectId")));
		label = dd.get_childContent ("label");
		description = dd.get_childContent ("description");
		priority = Integer.parseInt (dd.get_childContent ("priority"));

		langLabel = dd.get_kXMLNode ("label").getAllProperties ();
		langDescription = dd.get_kXMLNode ("description").getAllProperties ();
	}

	public ValueGroup (UUID id, int priority, String label, String description)
	{
		super (UUID.class);
		this.setId (id);
		this.priority = priority;
		this.label = label;
		this.description = description;
	}

	/**
	 * For languages other than German, the text lookup handler translates a non-empty label first.
	 * If that gives nothing, a non-empty entry in langLabel for the language is used, and
	 * otherwise the base label.
	 */
	public String getLabel ()
	{
		String lang = Locale.getDefault ().getLanguage ();
		
		if ((TextUtils.isEmpty (label) == false) && !lang.equals ("de"))
		{
			String text = TextLookUpHandler.getInstance ().getStringForLanguageAndContext (lang, 
					TextLookUpHandler.KEY_FORM, 
					label);
			
			if ((text != null) && (text.isEmpty () == false))
			{
				return text;
			}
		}
		
		if (langLabel != null && (langLabel.get (lang) != null && !langLabel.get (lang).equals ("")))
			return langLabel.get (lang);
		else
			return label;
	}

	public int getPriority ()
	{
		return priority;
	}

	public String getDescription ()
	{
		if (langDescription != null)
		{
			String lang = Locale.getDefault ().getLanguage ();
			// Unlike getLabel, an empty translation here is returned as is rather than falling
			// back.
			if (langDescription.get (lang) != null)
				return langDescription.get (lang);
		}
		return description;
	}

	/**
	 * Inserts before the first member with a strictly higher priority, so equal priorities keep
	 * arrival order. Adding priority 3 to [1,3,3,5] puts it at index 3.
	 */
	public void addVDToGroup (ValueDescription vd)
	{
		// sort fields

		if (groupVDs == null)
		{
			groupVDs = new ArrayList<ValueDescription> ();
			groupVDs.add (vd);
		}
		else
		{
			boolean insert = false;
			int idx = -1;
			for (int i = 0; i < groupVDs.size (); i++)
			{
				if (groupVDs.get (i).getPriority () > vd.getPriority ())
				{
					idx = i;
					insert = true;
					break;
				}
			}
			if (insert == true)
				groupVDs.add (idx, vd);
			else
				groupVDs.add (vd);
		}

	}
	
	/**
	 * Returns the id of the lowest-priority member, or null when the group has no members.
	 */
	public UUID getFirstVDId()
	{
		UUID toReturn = null;
		if(!EntityHelper.listIsNullOrEmpty(groupVDs))
			toReturn = groupVDs.get(0).getId();
		return toReturn;
	}

}

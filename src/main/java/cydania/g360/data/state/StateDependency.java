/*
 * Describes one directed edge of a state model, leading from one state description to another,
 * together with a display name, priority, deactivation and child flags, and an optional table of
 * names keyed by language code.
 */
package cydania.g360.data.state;

import android.util.Log;

import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

public class StateDependency
{

	private UUID fromState;
	private UUID toState;
	private String name;
	private int priority;
	private boolean deactivated;
	private boolean isChild;
	private Hashtable<String, String> lang;

	public StateDependency(UUID fromState, UUID toState, String name, int priority, boolean deactivated, boolean isChild,
			Hashtable<String, String> lang)
	{
		this.fromState = fromState;
		this.toState = toState;
		this.name = name;
		this.priority = priority;
		this.deactivated = deactivated;
		this.isChild = isChild;
		this.lang = lang;
	}

	/**
	 * returns from/before state
	 * 
	 * @return UUID
	 */
	public UUID getFromState()
	{
		return fromState;
	}

	/**
	 * returns to/after state
	 * 
	 * @return UUID
	 */
	public UUID getToState()
	{
		return toState;
	}

	public String getName()
	{
		// The translation for the device locale's language code, for example "de", wins over the
		// plain name, which is returned only when there is no table or no entry for that code.
		// setName therefore changes only this fallback, and each call logs the language.
		if (this.lang != null)
		{
			String currentLang = Locale.getDefault().getLanguage();
			Log.i("LANGAUGE", currentLang);
			if (this.lang.get(currentLang) != null)
			{
				return this.lang.get(currentLang);
			}
		}
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getPriority()
	{
		return this.priority;
	}

	public void setPriority(int prio)
	{
		this.priority = prio;
	}

	public boolean isDeactivated()
	{
		return this.deactivated;
	}

	public void setDeactivated(boolean deactivated)
	{
		this.deactivated = deactivated;
	}

	public boolean isChild()
	{
		return this.isChild;
	}

	public void setChild(boolean isChild)
	{
		this.isChild = isChild;
	}

}

/*
 * Holds one resolution option with a key, state, display name and client flag, read either from an
 * XML element or from direct values. It can return the name translated for the device language.
 */
package cydania.g360.data.task;

import android.content.Context;

import cydania.g360.activities.MomentApp;
import cydania.g360.logic.datahandler.TextLookUpHandler;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.Locale;

public class TaskResolution {

	private int key;
	private int state;
	private String name;
	private boolean isClient;

	/**
	 * A null element leaves key and state at 0 and name null. Otherwise a missing key or state
	 * becomes -1, and isClient is true unless the property is present with another value.
	 */
	public TaskResolution(kXMLElement resElement) {
		if (resElement != null) {
			key = resElement.getProperty("key", -1);
			state = resElement.getProperty("state", -1);
			name = resElement.getProperty("text");
			isClient = resElement.getProperty("isClient", "true").equals("true");
		}
	}

	public TaskResolution(int key, int state, String name) {
		this.key = key;
		this.state = state;
		this.name = name;
	}

	public int getKey() {
		return key;
	}

	public int getState() {
		return state;
	}

	public String getName() {
		return name;
	}

	public String getName(Context context){
		String systemLanguage = Locale.getDefault().getLanguage();
		// A translation is looked up only for a non-empty name, a non-German default locale and a
		// non-null context. The context's application must be MomentApp, and a null translation
		// falls back to the stored name.
		if(name != null && !name.equals("") && !systemLanguage.equals("de") && context != null){
			MomentApp moment = ((MomentApp) context.getApplicationContext());
			String translatedText = moment.getTranslatedTextHandler().getStringForLanguageAndContext(systemLanguage, TextLookUpHandler.KEY_TASK, name);
			if(translatedText != null){
				return translatedText;
			}
		}
		return getName();
	}

	public boolean isClient() {
		return isClient;
	}
}

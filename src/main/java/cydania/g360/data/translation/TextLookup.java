/*
 * Holds one translation entry, made of an original text, its translated text, a context and a
 * language, keyed by a UUID. getObjectFromCursor builds an empty instance, then fills the id and
 * each text field from the cursor columns of the same names through the setters.
 */
package cydania.g360.data.translation;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class TextLookup extends AbstractMomentEntity<UUID> {


	private String text_original;
	private String text_translated;
	private String text_context;
	private String text_language;

	public TextLookup(){
		super(UUID.class);
	}

	/**
	 * The id is set through the inherited setId, and all fields are looked up by column name, so
	 * the query must supply columns named oid, text_original, text_translated, text_context and
	 * text_language.
	 */
	public static TextLookup getObjectFromCursor(Cursor c) {
		TextLookup textLookup = new TextLookup();

		textLookup.setId(UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("oid"))));
		textLookup.setText_original(c.getString(c.getColumnIndex("text_original")));
		textLookup.setText_translated(c.getString(c.getColumnIndex("text_translated")));
		textLookup.setText_context(c.getString(c.getColumnIndex("text_context")));
		textLookup.setText_language(c.getString(c.getColumnIndex("text_language")));

		return textLookup;
	}
	public String getText_original() {
		return text_original;
	}
	public void setText_original(String text_original) {
		this.text_original = text_original;
	}
	public String getText_translated() {
		return text_translated;
	}
	public void setText_translated(String text_translated) {
		this.text_translated = text_translated;
	}
	public String getText_context() {
		return text_context;
	}
	public void setText_context(String text_context) {
		this.text_context = text_context;
	}
	public String getText_language() {
		return text_language;
	}
	public void setText_language(String text_language) {
		this.text_language = text_language;
	}



}

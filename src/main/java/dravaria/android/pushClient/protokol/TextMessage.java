/*
 * Builds a push message of type TextMessage that carries a subject, a body and a MIME type that
 * can only be read. serialize writes the three strings as String fields and always writes the
 * picture field as a null Image. deserialize reads the three strings back and then passes the
 * element to PushMessage.deserialize, which reads the shared header fields.
 */
package dravaria.android.pushClient.protokol;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Textnachricht mit Betreff und Inhalt.
 */
public class TextMessage  extends PushMessage {
	public final static String MESSAGE_SUBJECT = "MESSAGE_SUBJECT";
	public final static String MESSAGE_BODY = "MESSAGE_BODY";
	private String _subject;	
	private String _body; // Body of message
		
	/**
	 * Only deserialize fills this field; there is no setter.
	 */
	private String _mimeType; //GEt only!
	private byte[] _picture;

	public TextMessage() {
		super();
		this._subject = "";
		this._body = "";
	}
	/**
	 * @param oSubject
	 * @param oBody
	 */
	public TextMessage( String oSubject, String oBody ){
		// Sets only subject and body. The implicit super() still assigns a fresh id, the sender
		// time and an empty receiver list.
		this._subject=oSubject;
		this._body=oBody;
	}
	
	public TextMessage( TextMessage orig ){
		super( orig );
		this._subject = orig._subject;
		this._body = orig._body;
		this._mimeType = orig._mimeType;
		// The copy shares the same picture array as the original, so a change to its bytes shows
		// in both messages.
		this._picture = ( orig._picture == null ) ? null : orig._picture;
	}
	
	/**
	 * Erzeugt eine Kopie dieser Nachricht.
	 */
	public Object clone(){
		return new TextMessage( this );
	}
	
	
	
	public PushMessageTypes getType() {
		return PushMessageTypes.TextMessage;
	}
	
	public void serialize( XmlSerializer serializer ) throws IOException {
		SerializeType( PushMessageDataTypes.String, "_subject", _subject, serializer ); 
		SerializeType( PushMessageDataTypes.String, "_mimeType", _mimeType, serializer ); 
		SerializeType( PushMessageDataTypes.String, "_body", _body, serializer );
		// This always writes a Type element whose only child is "null", whatever _picture holds.
		SerializeType( PushMessageDataTypes.Image, "_picture", null, serializer );		
	}

	/**
	 * Deserialisierung der Textnachricht.
	 */
	public void deserialize( kXMLElement r ){
		// Felder ohne "v"-Knoten werden auf null gesetzt.
		_subject = (( r.get_kXMLNodeByProperty( "field", "_subject" ).get_kXMLNode( "v" ) != null ) ? r.get_kXMLNodeByProperty( "field", "_subject").get_childContent("v") : null );
		_body = (( r.get_kXMLNodeByProperty( "field", "_body"    ).get_kXMLNode( "v" ) != null ) ? r.get_kXMLNodeByProperty( "field", "_body"    ).get_childContent("v") : null );
		_mimeType = (( r.get_kXMLNodeByProperty( "field", "_mimeType"    ).get_kXMLNode( "v" ) != null ) ? r.get_kXMLNodeByProperty( "field", "_mimeType"    ).get_childContent("v") : null );
		// This runs after the three strings are read. Receivers are appended to the existing list,
		// not put in its place.
		super.deserialize( r );
	}


	
	public String get_subject() {
		return _subject;
	}
	public String get_body() {
		return _body;
	}
	public void set_subject(String _subject) {
		this._subject = _subject;
	}
	public void set_body(String _body) {
		this._body = _body;
	}
	public String get_mimeType() {
		return _mimeType;
	}
	
}

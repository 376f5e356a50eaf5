/*
 * Login request carrying a login, a password, an optional card id and a push port. serialize
 * writes them as typed fields, and clone goes through the copy constructor.
 */
package dravaria.android.pushClient.protokol;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/*
 * The LoginMessage contains login information for the server.
 */
public class LoginMessage extends PushMessage{
	/**
	 * Constructor of the login message
	 * @param login
	 * @param password
	 * @param cardId
	 */
	public LoginMessage(String login, String password, String cardId){
		_login = login;
		_password = password;
		_cardId = cardId;
	}

	public LoginMessage(LoginMessage baseObj){
		super(baseObj);
		_login = baseObj._login;
		_password = baseObj._password;
		_cardId = baseObj._cardId;
		_pushPort = baseObj._pushPort;
	}
	
	@Override
	public Object clone() {
		return new LoginMessage(this);
	}
	
	@Override
	public PushMessageTypes getType(){
		return PushMessageTypes.Login;
	}
	
	private String _login;
	private String _password;
	private String _cardId;
	/**
	 * Stays 0 unless setPort is called, and it is always serialized.
	 */
	private int _pushPort = 0;
	
	
	/*SERIALIZATION*/
	
	@Override
	public void serialize(XmlSerializer xmls) throws IOException{
		SerializeType(PushMessageDataTypes.String, "_login", _login, xmls);
		SerializeType(PushMessageDataTypes.String, "_password", _password, xmls);
		SerializeType(PushMessageDataTypes.Int32, "_pushPort", String.valueOf(_pushPort), xmls);
		
		// _cardId is written only when it is set, so a null card id leaves the field out rather
		// than sending it empty.
		if(_cardId != null)
		{
			SerializeType(PushMessageDataTypes.String, "_cardId", _cardId, xmls);
		}
	}

	public void setPort(int port) {
		_pushPort = port;		
	}
}

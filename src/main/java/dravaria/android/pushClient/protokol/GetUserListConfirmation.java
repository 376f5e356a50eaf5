/*
 * Confirmation that carries a list of users. Each entry of the _users field is read into a
 * UserDetails object, whose fields are set directly. The node then goes to Confirmation for the
 * shared fields.
 */
package dravaria.android.pushClient.protokol;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.Vector;

public class GetUserListConfirmation extends Confirmation {
	
	public GetUserListConfirmation(){}
	
	/**
	 * The copy gets a new empty list from the initializer; the users of baseObj are not copied.
	 */
	public GetUserListConfirmation(GetUserListConfirmation baseObj){
		super(baseObj);
	}
	
	public Vector<UserDetails> getUsers() {
		return _users;
	}
	
	public void setUsers(Vector<UserDetails> _users) {
		this._users = _users;
	}
	
	@Override
	public Object clone() {
		return new GetUserListConfirmation(this);
	}
	
	public Vector<UserDetails> _users;
	
	{
		_users = new Vector<UserDetails>();
	}
	
	@Override
	public PushMessageTypes getType(){
		return PushMessageTypes.GetUserListConfirmation;
	}

	@Override
	public void deserialize(kXMLElement node) {
		kXMLElement ul = node.get_kXMLNodeByProperty("field", "_users");
		// Without a _users field the list stays as it is, and each call appends the entries it
		// finds.
		if(ul != null){
			for(kXMLElement ule : ul.get_AllkXMLNodeByProperty("t", "Dravaria.Products.MobIS.Protocol.UserDetails"))
			{
				UserDetails ud = new UserDetails();
				
				ud._userId = Long.valueOf(ule.get_kXMLNodeByProperty("field", "_userId").get_childContent("v"));
				ud._forename = ule.get_kXMLNodeByProperty("field", "_forename").get_childContent("v");
				// The server field name is _surename while the local field is _surname. The lookup
				// must keep the server's name to find the value.
				ud._surname = ule.get_kXMLNodeByProperty("field", "_surename").get_childContent("v");
				ud._login = ule.get_kXMLNodeByProperty("field", "_login").get_childContent("v");
				ud._phoneNumber = ule.get_kXMLNodeByProperty("field", "_phoneNumber").get_childContent("v");
				ud._email = ule.get_kXMLNodeByProperty("field", "_email").get_childContent("v");
				// Only the exact text true sets _active; the other fields are stored as read, with
				// ud._userId parsed as long.
				ud._active = ule.get_kXMLNodeByProperty("field", "_active").get_childContent("v").equals("true");
				
				_users.add(ud);
			}
		}
		
		super.deserialize(node);
	}
}

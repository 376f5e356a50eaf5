/*
 * Confirmation that carries a list of portfolio entries. deserialize builds one PortfolioDetails
 * for each matching child of the _portfolio field and sets its package-private fields directly. It
 * appends each entry, then hands the node to Confirmation.
 */
package dravaria.android.pushClient.protokol;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.Vector;

public class GetPortfolioConfirmation extends Confirmation{
	
	public Vector<PortfolioDetails> _portfolio = new Vector<PortfolioDetails>();
	
	/*GETTERS AND SETTERS*/
	
	@Override
	public PushMessageTypes getType(){
		return PushMessageTypes.GetPortfolioConfirmation;
	}
	
	public Vector<PortfolioDetails> getPortfolio() {
		return _portfolio;
	}
	
	/*DESERIALISATION*/
	
	@Override
	public void deserialize(kXMLElement node) {
		kXMLElement tmp = node.get_kXMLNodeByProperty("field", "_portfolio");
		// Without a _portfolio field the list stays empty, and repeated calls append to the
		// existing entries.
		if(tmp != null){
			for(kXMLElement el : tmp.get_AllkXMLNodeByProperty("t", "Dravaria.Products.MobIS.Protocol.PortfolioDetails"))
			{
				PortfolioDetails port = new PortfolioDetails();
			
				// Application and user ids are parsed as long, the foreign key is taken as plain
				// text, and _active is true only for the exact text true.
				port._appId = Long.valueOf(el.get_kXMLNodeByProperty("field", "_appId").get_childContent("v"));
				port._userId = Long.valueOf(el.get_kXMLNodeByProperty("field", "_userId").get_childContent("v"));
				port._foreignKey = el.get_kXMLNodeByProperty("field", "_foreignKey").get_childContent("v");
				port._active = el.get_kXMLNodeByProperty("field", "_active").get_childContent("v").equals("true");
			
				_portfolio.add(port);
			}
		}
	
		super.deserialize(node);
	}	
}

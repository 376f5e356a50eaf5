/*
 * Checked exception with an optional detail message passed straight to Exception.
 */
package dravaria.android.aMobis.applicationUpdate;

public class MobISServerOutDatedException extends Exception {

	private static final long serialVersionUID = 9130125313979123007L;
	
	public MobISServerOutDatedException(){
		
	}
	
	public MobISServerOutDatedException(String detailMessage){
		super(detailMessage);
	}

}

/*
 * Base class for screens that show the Clock's time: Clock's timer stores the text with setClock
 * and sends an empty message, and handleMessage then calls the subclass's handleGui.
 */
package dravaria.android.aMobis.time;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public abstract class GuiHandler extends Handler {
	protected final static String TAG = "mobis_" + GuiHandler.class.getSimpleName();

	protected Activity act = null;
	public GuiHandler(Activity act)
	{
		this.act = act;
	}
	
	@Override
	public void handleMessage(Message msg) {
        handleGui();
	}
	
	public abstract void handleGui();
	
	protected String clock = null;
	public String getClock() {
		return clock;
	}
	
	public void setClock(String clock) {
		this.clock = clock;
	}
}

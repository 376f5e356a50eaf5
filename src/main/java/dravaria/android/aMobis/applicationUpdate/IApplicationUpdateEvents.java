/*
 * Callbacks an update run reports through: log lines, progress percentages, a final success flag,
 * and intents to start.
 */
package dravaria.android.aMobis.applicationUpdate;

import android.content.Intent;

public interface IApplicationUpdateEvents {
	void UpdateFinished(boolean success );
	void Log(String message);
	void Progress(int percent);
	void StartIntent(Intent intent);
}

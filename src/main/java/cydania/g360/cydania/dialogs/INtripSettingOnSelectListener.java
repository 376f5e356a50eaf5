/*
 * Receives the NTRIP setting made active, or the active one after an update.
 */
package cydania.g360.cydania.dialogs;

import cydania.g360.data.ntrip.NtripSettings;

public interface INtripSettingOnSelectListener
{
    public void onSelect(NtripSettings setting);

}

/*
 * Callbacks the NTRIP profile list uses to edit, save, delete or activate a setting. The position
 * is the list row.
 */
package cydania.g360.cydania.dialogs;

import cydania.g360.data.ntrip.NtripSettings;

public interface INtripSettingActionHandler
{
    public void edit(NtripSettings setting, int position);

    public boolean save(NtripSettings setting, int position);

    public void delete(NtripSettings setting, int position);

    public void makeActive(NtripSettings setting);
}

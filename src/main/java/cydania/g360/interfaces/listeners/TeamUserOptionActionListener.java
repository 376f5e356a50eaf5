/*
 * Declares two options for a team user: show time recording for a ResourceStateInfo, or show forms
 * for a project id and asset type id.
 */
package cydania.g360.interfaces.listeners;

import cydania.g360.data.state.ResourceStateInfo;

import java.util.UUID;

public interface TeamUserOptionActionListener {


    void showTimeRecordingForUser(ResourceStateInfo rsi);

    void showForms(UUID projectId, int assetTypeId);


}

/*
 * Declares actions on ResourcePositionLink objects: saving a new link with an int parent and an
 * active flag, and deleting the current link with a resource type id. Two more calls show an
 * option dialog for a Resource or handle an option click with the previous View.
 */
package cydania.g360.interfaces;

import android.view.View;

import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.resources.Resource;

public interface IResourcePositionLinkListener {

    public void saveNewResourcePositionLink(ResourcePositionLink rpl, int resourceParent, boolean isActive);

    public void showResourceOptionDialog(Resource res);

    public void onResourceOptionClick(Resource res, View prevView);

    void deleteCurrentLink(ResourcePositionLink resourcePositionLink, int resourceTypeId);
}

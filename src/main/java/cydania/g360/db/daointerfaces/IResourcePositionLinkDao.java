/*
 * Declares queries for a resource's position links that return the active links, all links, or
 * only the last one.
 */
package cydania.g360.db.daointerfaces;

import cydania.g360.data.assettracking.ResourcePositionLink;

import java.util.List;
import java.util.UUID;

public interface IResourcePositionLinkDao {
    List<ResourcePositionLink> getActiveLinksForResourceId(UUID resId);
    ResourcePositionLink getLastByResourceId(UUID tosId);
    List<ResourcePositionLink> getByResourceId(UUID tosId);
}

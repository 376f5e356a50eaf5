/*
 * Declares a single-entry lookup of entity history by geoObjDesId and ehetOid.
 */
package cydania.g360.db.daointerfaces;

import cydania.g360.data.entityhistory.EntityHistoryEntry;

import java.util.UUID;

public interface IEntityHistoryEntryDao {
    EntityHistoryEntry getEntryForType(UUID geoObjDesId, int ehetOid);
}

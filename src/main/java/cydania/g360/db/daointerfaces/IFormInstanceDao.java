package cydania.g360.db.daointerfaces;

import cydania.g360.data.forms.FormInstance;

import java.util.List;
import java.util.UUID;

/**
 * Queries for form instances. Lookups run by resource, resource group, geo object, slot or state.
 */
public interface IFormInstanceDao {
    List<FormInstance> getFormInstancesByResId(UUID resId);
    List<FormInstance> getFormInstancesByResIdAndCostResId(UUID resId, UUID costResId);
    List<FormInstance> getFormInstancesByResGroupId(UUID rgOid);
    List<FormInstance> getFormInstancesForGeoObjectId(UUID geoObjId);
    List<FormInstance> getFormInstancesForSlotId(UUID taskSlotId);
    List<FormInstance> getFormInstancesForStateId(UUID mStateId);

    /**
     * Task and feature lookups take the form description id first and the owner id second, so the
     * two UUIDs must not be swapped.
     */
    FormInstance getTaskFormInstanceByFormDescId(UUID formDescId, UUID taskId);
    FormInstance getFeatureFormInstanceByFormDescId(UUID formDescId, UUID featureGuid);

    FormInstance getLastFormInstanceForFormDescription(UUID fdOid);
    /**
     * Only checks within the given resource group, regardless of resource.
     * @return {@link FormInstance} which has been created at last for resource group and form description
     */
    FormInstance getLastFormInstanceForFormDescriptionWithinResourceGroup(UUID fdId, UUID resGrpOid);

    /**
     * Returns a list despite the singular name.
     */
    List<FormInstance> getVehicleFormInstanceByLastDate(UUID vehicleId, long latestValueEntrySetCreationDate, UUID fdOid);
    FormInstance getTrackingResFormInstanceByDescIdAndLastDate(UUID fdOid, UUID oid);
}

/*
 * Declares driver assignment queries by resource, by vehicle and driver role, and the latest
 * assignment for a user and vehicle pair.
 */
package cydania.g360.db.daointerfaces;

import cydania.g360.data.driving.DriverAssignment;

import java.util.List;
import java.util.UUID;

public interface IDriverAssignmentDao {
    List<DriverAssignment> getAllDriverAssigmentsForResourceId(UUID resId);
    DriverAssignment getCurrentDriverAssignmentForResourceId(UUID vehicleId, int driverRole);
    DriverAssignment getLastDriverAssignmentForUserAndVehicle(UUID userId, UUID vehicleId);
}

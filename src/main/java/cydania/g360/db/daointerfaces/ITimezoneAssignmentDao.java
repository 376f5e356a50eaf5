/*
 * Declares finding the open timezone assignment of a resource at a given time in milliseconds.
 */
package cydania.g360.db.daointerfaces;

import cydania.g360.data.TimezoneAssignment;

import java.util.UUID;

public interface ITimezoneAssignmentDao {
    TimezoneAssignment getCurrentOpenTimeZoneAssignment(UUID resourceId, long currentMillis);
}

/*
 * Declares what a vehicle dialog reports back: a stopped DriverAssignment, form recording or a web
 * service call for a vehicle id, a newly chosen vehicle, and a confirmed logoff.
 */
package cydania.g360.interfaces;

import cydania.g360.data.driving.DriverAssignment;

import java.util.UUID;

public interface IVehicleDialogListener {

    public void onVehicleStopped(DriverAssignment driverAssignment);

    public void showVehicleFormRecording(int vehicleInfoRequest, UUID vehicleId);

    public void doVehicleWebServiceCall(UUID vehicleId);

    public void onNewVehicleChosen(UUID vehicleId);

    public void onLogoffConfirmed();
}

/*
 * Declares notification callbacks for new tours, tasks and time recordings, each with an int type
 * id; tours carry a TaskSlot list, tasks a single slot and an isNew flag. Further callbacks cover
 * password change, a needed sync, an EntityBlob for external cloud storage, inactivity timeout, a
 * chat dialog and a database dump.
 */
package cydania.g360.interfaces;

import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.task.TaskSlot;

import java.util.List;

public interface INotificationListener {

    void onNewTourNotification(int typeId, List<TaskSlot> taskSlots);

    void onNewTaskNotification(int typeId, TaskSlot taskSlot, boolean isNew);

    void onPasswordChangeNotification();

    void onNeedSyncNotification();

    void onNewTimeRecordingNotification(int typeId);

    void onExternalCloudStorage(EntityBlob entityBlob);

    void onMaxInactivityTimeExceeded();

    void showChatMessageDialog();

    void onNewDbDump();

}

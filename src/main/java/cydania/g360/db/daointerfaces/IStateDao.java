/*
 * Declares MState queries by user, by model type, open states for a list of users, and all active
 * states.
 */
package cydania.g360.db.daointerfaces;

import cydania.g360.data.state.MState;

import java.util.List;
import java.util.UUID;

public interface IStateDao {
    List<MState> getUserStates(UUID userId);
    List<MState> getModelStates(int modelType);
    List<MState> getOpen(List<UUID> user);
	List<MState> getAllActive();
}

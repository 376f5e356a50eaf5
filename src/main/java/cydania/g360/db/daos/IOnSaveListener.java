/*
 * Callback that receives an entity after it is saved, together with a class supplied by the
 * caller.
 */
package cydania.g360.db.daos;

import cydania.g360.data.AbstractMomentEntity;

public interface IOnSaveListener {
    void onEntitySaved(AbstractMomentEntity entity, Class<?> saveClass);
}

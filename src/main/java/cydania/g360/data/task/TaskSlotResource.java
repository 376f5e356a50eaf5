/*
 * Pairs a slot identifier with an r_oid identifier as a UUID-keyed entity; the constructor passes
 * UUID.class to the base class and stores its own id through the inherited setId before filling
 * both fields.
 */
package cydania.g360.data.task;

import cydania.g360.data.AbstractMomentEntity;

import java.util.UUID;

public class TaskSlotResource extends AbstractMomentEntity<UUID> {
    private UUID r_oid;
    private UUID slot_oid;

    public TaskSlotResource(UUID oid, UUID r_oid, UUID slot_oid) {
        super(UUID.class);

        setId(oid);
        this.r_oid = r_oid;
        this.slot_oid = slot_oid;
    }

    public UUID getR_oid() {
        return r_oid;
    }

    public void setR_oid(UUID r_oid) {
        this.r_oid = r_oid;
    }

    public UUID getSlot_oid() {
        return slot_oid;
    }

    public void setSlot_oid(UUID slot_oid) {
        this.slot_oid = slot_oid;
    }
}

/*
 * Pairs a byte array with a UUID reference kept in eb_oid, under a fresh random id created for
 * every instance.
 */
package cydania.g360.data.resources;

import cydania.g360.data.AbstractMomentEntity;

import java.util.UUID;

public class EntityBlobContent extends AbstractMomentEntity<UUID> {

    private byte[] content;
    /**
     * Set only by the constructor, since unlike content it has no setter.
     */
    private UUID eb_oid;


    public EntityBlobContent( byte[] content, UUID eb_oid) {
        super(UUID.class);

        setId(UUID.randomUUID());
        this.content = content;
        this.eb_oid = eb_oid;

    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public UUID getEb_oid() {
        return eb_oid;
    }


}

// Stand-in for the Datamax-O'Neil printer SDK, which no registry serves.
package datamaxoneil.connection;

public abstract class ConnectionBase {

    public abstract boolean open() throws Exception;

    public abstract boolean getIsOpen();

    public abstract void write(byte[] data) throws Exception;

    public abstract void close() throws Exception;
}

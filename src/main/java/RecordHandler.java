/**
 * Listener of a Communicator: each line it receives, and its connect, refusal and disconnect.
 */
public interface RecordHandler {
    public boolean onReceive(Communicator from, String line);

    public boolean onConnect(Communicator from, boolean connected);

    public boolean onDisconnect(Communicator from);

    public boolean onRefused(Communicator from);
}

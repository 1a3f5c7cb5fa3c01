/**
 * Each operation on a Communicator entry returns a boolean result.
 */
public interface RecordHandler {
    public boolean updateNickname(Communicator group, String newName);

    public boolean setFlagged(Communicator group, boolean flagged);

    public boolean removeEntry(Communicator group);

    public boolean containsEntry(Communicator entry);
}

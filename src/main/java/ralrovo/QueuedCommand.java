/*
 * Groups three public fields, all null until assigned: charactUUID, broadcastActionName, callback.
 */
package ralrovo;

class QueuedCommand {
    public String charactUUID = null;
    public String broadcastActionName = null;
    public Callback callback = null;
}

// Stand-in for the host application's plug-in API: a receiver of server messages.
package unnamed;

public interface EventHandler {

    void handleMessage(MessageData m);

    void handleReply(MessageData m);
}

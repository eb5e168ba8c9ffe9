// Stand-in for the host application's plug-in API: the life cycle the host drives.
package unnamed;

import java.util.Hashtable;

public interface Lifecycle {

    boolean attach(String id, PluginHost host, DocumentModel doc, MessageData launchMessage, Hashtable conf);

    void start();

    void stop();

    String getId();

    boolean isBusy();

    boolean isPaused();

    void onDocument(DocumentModel model, Lifecycle src);

    void onVisibility(boolean blocked);
}

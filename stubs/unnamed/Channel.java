// Stand-in for a named message channel of the host; the plug-in only opens them.
package unnamed;

public class Channel {

    public Channel(PluginHost host, String name) {
    }
}

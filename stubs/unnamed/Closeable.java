// Stand-in for the host application's plug-in API: a part the host closes when it shuts it down.
package unnamed;

public interface Closeable {

    void close();
}

// Stand-in for the host application's plug-in API: a handler of registered commands.
package unnamed;

import java.awt.Frame;

public interface FeatureSet {

    boolean onCommand(String command, String opt, String data, Frame win);
}

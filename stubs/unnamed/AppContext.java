// Stand-in for the host application's shared context: its properties, log and scheduler.
package unnamed;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import javax.swing.Timer;

public class AppContext {

    // Set up by Bootstrap.ensureInitialized
    public static PropertyChangeSupport properties;

    public static void log(String message) {
        System.out.println(message);
    }

    public static void warn(String message) {
        System.err.println(message);
    }

    // Runs the task once on the Swing event thread after the delay
    public static void schedule(PluginHost host, long delayMs, Runnable task) {
        Timer t = new Timer((int) delayMs, e -> task.run());
        t.setRepeats(false);
        t.start();
    }

    static class Properties extends PropertyChangeSupport {

        Properties() {
            super(AppContext.class);
        }

        // Also detaches the listener from each property it follows
        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
            super.removePropertyChangeListener(listener);
            for (PropertyChangeListener l : getPropertyChangeListeners()) {
                if (l instanceof PropertyChangeListenerProxy && ((PropertyChangeListenerProxy) l).getListener() == listener)
                    removePropertyChangeListener(((PropertyChangeListenerProxy) l).getPropertyName(), listener);
            }
        }
    }
}

// Stand-in for the host's panel toolkit: the time of the frame being run.
package unnamed;

public class Timeline {

    private final long time;

    Timeline(long time) {
        this.time = time;
    }

    // In System.nanoTime() units
    public long getTime() {
        return time;
    }
}

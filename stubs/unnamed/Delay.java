// Stand-in for the host's panel toolkit: a wait before a keyframe starts.
package unnamed;

public class Delay {

    final long ms;

    public Delay(long ms) {
        this.ms = ms;
    }
}

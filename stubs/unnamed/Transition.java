// Stand-in for the host's panel toolkit: a change of a layer from wherever it stands.
package unnamed;

public class Transition extends Keyframe {

    // Fades to alpha at the current place
    public Transition(int ms, int alpha, boolean remove) {
        super(ms, 0, 0, alpha, remove);
        moves = false;
    }

    // Moves there, alpha kept
    public Transition(int x, int y) {
        super(200, x, y, -1);
    }
}

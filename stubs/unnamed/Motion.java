// Stand-in for the host's panel toolkit: a keyframe that the host drives by physics. Here it runs
// as a plain keyframe; velocity, damping and speed only matter to the host's physics.
package unnamed;

import java.awt.Shape;

public class Motion extends Keyframe {

    public Motion(int ms, int x, int y, float vx, float vy, float scale, float rotationTurns, int alpha, boolean remove, Shape shape) {
        super(ms, x, y, scale, rotationTurns, alpha, remove, shape);
    }

    public Motion withDamping(float damping) {
        return this;
    }

    public Motion withSpeed(float speed) {
        return this;
    }
}

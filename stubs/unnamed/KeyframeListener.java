// Stand-in for the host's panel toolkit: called on each frame of a running keyframe.
package unnamed;

import java.awt.Shape;

public interface KeyframeListener {

    void onFrame(Keyframe kf, Layer layer, Timeline tl, int keyframe, int loopCount, float ofs, float easing, float progress, int skippedMs, Shape shape);
}

// Stand-in for the host's panel toolkit: the shape of a keyframe's progress.
package unnamed;

public interface Easing {

    float ease(float t);
}

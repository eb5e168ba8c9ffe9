// Stand-in for the host's panel toolkit: even progress.
package unnamed;

public class LinearEase implements Easing {

    public float ease(float t) {
        return t;
    }
}

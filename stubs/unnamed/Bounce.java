// Stand-in for the host's panel toolkit: progress that overshoots and bounces back at the end.
package unnamed;

public class Bounce implements Easing {

    public float ease(float t) {
        // Falls onto the end, then bounces there in three ever lower arcs
        if (t < 4 / 11f)
            return 121 / 16f * t * t;
        if (t < 8 / 11f)
            return arc(t - 6 / 11f, 0.75f);
        if (t < 10 / 11f)
            return arc(t - 9 / 11f, 0.9375f);
        return arc(t - 21 / 22f, 0.984375f);
    }

    private static float arc(float d, float base) {
        return 121 / 16f * d * d + base;
    }
}

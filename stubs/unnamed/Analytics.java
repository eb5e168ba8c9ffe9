// Stand-in for the host's analytics service: it only prints that a record was asked for.
package unnamed;

public class Analytics {

    public static void record() {
        System.out.println("analytics: record");
    }
}

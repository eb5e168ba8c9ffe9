// Stand-in for the host application's debug log.
package unnamed;

public class Logger {

    public static void debug(String message) {
        System.out.println(message);
    }
}

// Stand-in for the host's hidden string table: every id reads as its placeholder "#" + id.
package unnamed;

public class StringTable {

    public static String get(int id) {
        return "#" + id;
    }
}

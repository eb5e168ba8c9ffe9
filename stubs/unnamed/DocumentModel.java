// Stand-in for the host application's document; the plug-in only passes it on.
package unnamed;

public class DocumentModel {
}

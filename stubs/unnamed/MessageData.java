// Stand-in for the host application's server message: a name and typed fields.
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class MessageData {

    private final String name;
    private final Map fields = new LinkedHashMap();

    public MessageData(String name) {
        this.name = name;
    }

    public boolean is(String name) {
        return this.name.equals(name);
    }

    public String getName() {
        return name;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    // A missing number reads as 0
    private Number number(String key) {
        Object v = fields.get(key);
        return v == null ? 0 : (Number) v;
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public short getShort(String key) {
        return number(key).shortValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public String getString(String key) {
        return (String) fields.get(key);
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(fields.get(key));
    }

    public Vector getList(String key) {
        return (Vector) fields.get(key);
    }

    @Override
    public String toString() {
        return name + fields;
    }

    // What host.messages() hands out
    public static class Factory {

        public MessageData create(String name) {
            return new MessageData(name);
        }
    }
}

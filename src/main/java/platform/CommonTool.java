package platform;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Reflection helpers for the channel implementation class.
 */
public class CommonTool {

    /**
     * Names of the methods the class declares itself, without inherited, synthetic or bridge
     * methods. Null gives an empty set.
     */
    public static Set<String> getNamesOfMethodImplementedBy(Class<?> clazz) {
        Set<String> names = new HashSet<>();
        if (clazz == null) {
            return names;
        }
        for (Method m : clazz.getDeclaredMethods()) {
            if (!m.isSynthetic() && !m.isBridge()) {
                names.add(m.getName());
            }
        }
        return names;
    }
}

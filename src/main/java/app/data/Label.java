/*
 * Keeps a name-to-Label cache shared by the whole program: intern and lookup reuse cached labels
 * and count new ones in created, while create and internAll build labels outside the cache.
 */
package app.data;

import java.util.Hashtable;

public class Label {
    public String name;
    public String alias;
    public static int created;
    public static Hashtable cache = new Hashtable();

    public static Label intern(String name) {
        Label label = (Label) cache.get(name);
        if (label == null) {
            label = new Label();
            label.name = name;
            label.alias = name;
            cache.put(name, label);
            created++;
        }
        return label;
    }

    // An override is stored under the name prefixed with "~"
    public static Label lookup(String name, boolean allowOverride) {
        Label raw = (Label) cache.get(name);
        Label override = (Label) cache.get("~" + name);
        // A name not yet cached is created and returned as the plain label whatever allowOverride
        // says, so an override is never returned on that first lookup.
        if (raw == null) {
            raw = new Label();
            raw.name = name;
            raw.alias = name;
            cache.put(name, raw);
            created++;
            return raw;
        } else {
            if (allowOverride && override == null) {
                return raw;
            }
            // If the stored override's alias still starts with "~", it is renamed to the plain
            // name; e.g. lookup("x", true) with "~x" aliased "~x" returns it aliased "x".
            if (override != null && allowOverride && override.alias.startsWith("~")) {
                override.alias = name;
            }
        }
        if (allowOverride) {
            return override;
        }
        return raw;
    }

    /**
     * Labels come from create, so they are fresh, uncounted and not cached; count must not exceed
     * names.length.
     */
    public static Label[] internAll(String[] names, int count) {
        Label[] labels = new Label[count];
        for (int i = 0; i < count; i++) {
            labels[i] = create(names[i]);
        }
        return labels;
    }

    public static Label create(String name) {
        Label label = new Label();
        label.name = name;
        label.alias = name;
        return label;
    }
}

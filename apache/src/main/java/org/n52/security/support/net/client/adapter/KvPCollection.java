package org.n52.security.support.net.client.adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Names with one or more values each. Names match without regard to case, as HTTP header names
 * do; a name keeps the spelling it was first added with.
 */
public class KvPCollection {

    private final Map<String, List<String>> m_values = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

    public void add(String name, String value) {
        List<String> values = m_values.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            m_values.put(name, values);
        }
        values.add(value);
    }

    /**
     * Replaces all values of the name; a null value removes the name.
     */
    public void set(String name, String value) {
        m_values.remove(name);
        if (value != null) {
            add(name, value);
        }
    }

    /**
     * The first value of the name, or null.
     */
    public String getValue(String name) {
        List<String> values = m_values.get(name);
        return values == null ? null : values.get(0);
    }

    public Iterable<String> getValues(String name) {
        List<String> values = m_values.get(name);
        return values == null ? Collections.<String> emptyList() : values;
    }

    public Set<String> keys() {
        return m_values.keySet();
    }

    public boolean isEmpty() {
        return m_values.isEmpty();
    }

    public Map<String, Iterable<String>> asMap() {
        return Collections.<String, Iterable<String>> unmodifiableMap(m_values);
    }
}

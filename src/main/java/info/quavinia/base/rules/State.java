package info.quavinia.base.rules;

import java.util.HashMap;
import java.util.Map;

/**
 * The inputs gathered by one rule set: parameter name to value. A rule reads its inputs through
 * {@link ParameterDef#from(State)}.
 */
public class State {

    private final Map<String, Object> values;

    State() {
        this.values = new HashMap<>();
    }

    private State(Map<String, Object> values) {
        this.values = new HashMap<>(values);
    }

    synchronized void put(String name, Object value) {
        values.put(name, value);
    }

    synchronized Object get(String name) {
        return values.get(name);
    }

    /**
     * A copy that later puts do not change, handed to the rule bodies.
     */
    synchronized State snapshot() {
        return new State(values);
    }

    @Override
    public synchronized String toString() {
        return "State" + values;
    }
}

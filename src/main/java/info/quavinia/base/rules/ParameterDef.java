package info.quavinia.base.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * A named, typed input of a rule. The name is the name under which the value is put into a
 * {@link State}, for example the name of the notification that carries it.
 */
public final class ParameterDef<T> {

    private final String name;
    private final Class<T> type;

    private ParameterDef(String name, Class<T> type) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "ParameterDef.name");
        this.name = name;
        this.type = Preconditions.checkNotNull(type, "ParameterDef.type");
    }

    public static <T> ParameterDef<T> of(String name, Class<T> type) {
        return new ParameterDef<>(name, type);
    }

    public String getName() {
        return name;
    }

    /**
     * True when the state holds a value of this type under this name. Two parameters with one
     * name and different types thus tell apart, for example, a result from an error.
     */
    boolean isSatisfiedBy(State state) {
        return type.isInstance(state.get(name));
    }

    /**
     * The value stored under this name, or null when there is none or it is of another type.
     */
    public T from(State state) {
        Object value = state.get(name);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    @Override
    public String toString() {
        return name + ":" + type.getSimpleName();
    }
}

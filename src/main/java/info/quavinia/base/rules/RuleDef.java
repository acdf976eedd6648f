/*
 * Holds one rule: an optional name, its ordered inputs and the body to run. The builder requires a
 * body and at least one input, and the built rule keeps an immutable copy of the inputs, so later
 * builder calls do not change it. RuleSet.input calls hasInput to pick the rules touched by an
 * arriving value, then isSatisfiedBy to check that all their inputs are present.
 */
package info.quavinia.base.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule: its inputs and the body that runs once all of them are present.
 */
public final class RuleDef {

    private final String name;
    private final ImmutableList<ParameterDef<?>> inputs;
    private final IRuleBodyExecutor<?> executor;

    private RuleDef(String name, List<ParameterDef<?>> inputs, IRuleBodyExecutor<?> executor) {
        this.name = name;
        this.inputs = ImmutableList.copyOf(inputs);
        this.executor = executor;
    }

    public static Builder builder() {
        return new Builder();
    }

    String getName() {
        return name;
    }

    ImmutableList<ParameterDef<?>> getInputs() {
        return inputs;
    }

    IRuleBodyExecutor<?> getExecutor() {
        return executor;
    }

    /**
     * Matches by name only, ignoring the type, so a value of any type under that name marks the
     * rule as touched.
     */
    boolean hasInput(String parameterName) {
        for (ParameterDef<?> input : inputs) {
            if (input.getName().equals(parameterName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each input must hold a value of its own type: an Integer input fails when a String sits
     * under its name.
     */
    boolean isSatisfiedBy(State state) {
        for (ParameterDef<?> input : inputs) {
            if (!input.isSatisfiedBy(state)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "RuleDef{" + name + " " + inputs + "}";
    }

    public static final class Builder {

        private String name;
        private final List<ParameterDef<?>> inputs = new ArrayList<>();

        private Builder() {
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder addInput(ParameterDef<?> input) {
            inputs.add(Preconditions.checkNotNull(input, "RuleDef.Builder.addInput"));
            return this;
        }

        public RuleDef build(IRuleBodyExecutor<?> executor) {
            Preconditions.checkNotNull(executor, "RuleDef.Builder.build executor");
            // The name may be null; it only appears in this message and in toString.
            Preconditions.checkState(!inputs.isEmpty(), "RuleDef %s has no inputs", name);
            return new RuleDef(name, inputs, executor);
        }
    }
}

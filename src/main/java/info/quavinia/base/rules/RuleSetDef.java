/*
 * Keeps the ordered list of rules that a rule set evaluates, built by adding rules one at a time.
 * It also derives the input names that RuleSetCommandAdapter registers as commands. The built
 * definition holds an immutable copy, so further builder calls leave it unchanged.
 */
package info.quavinia.base.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules of a rule set, in the order they are evaluated.
 */
public final class RuleSetDef {

    private final ImmutableList<RuleDef> rules;

    private RuleSetDef(List<RuleDef> rules) {
        this.rules = ImmutableList.copyOf(rules);
    }

    public static Builder builder() {
        return new Builder();
    }

    ImmutableList<RuleDef> getRules() {
        return rules;
    }

    /**
     * The names of every input of every rule, without the internal parameters.
     */
    public ImmutableSet<String> getInputNames() {
        // The LinkedHashSet drops names shared by several rules and keeps first-seen order: rules
        // with inputs (a, b) and (b, c) give a, b, c.
        Set<String> names = new LinkedHashSet<>();
        for (RuleDef rule : rules) {
            for (ParameterDef<?> input : rule.getInputs()) {
                // The action type is skipped because RuleSet.input stores it itself with every
                // arriving value.
                if (!input.getName().equals(RuleInternalParams.SDK_ACTION_TYPE_PARAM_DEF.getName())) {
                    names.add(input.getName());
                }
            }
        }
        return ImmutableSet.copyOf(names);
    }

    public static final class Builder {

        private final List<RuleDef> rules = new ArrayList<>();

        private Builder() {
        }

        public Builder addRule(RuleDef rule) {
            rules.add(Preconditions.checkNotNull(rule, "RuleSetDef.Builder.addRule"));
            return this;
        }

        public RuleSetDef build() {
            return new RuleSetDef(rules);
        }
    }
}

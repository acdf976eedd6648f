package info.quavinia.base.rules;

/**
 * The body of a rule, run when all inputs of the rule are in the rule set's state.
 */
public interface IRuleBodyExecutor<T extends RuleSet<T>> {

    void execute(T ruleSet, State inputs);
}

package info.quavinia.base.rules;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * One running instance of a rule set. Inputs are put into its state as they arrive; each arrival
 * runs, in definition order, every rule that takes that input and whose inputs are then all
 * present.
 */
public abstract class RuleSet<T extends RuleSet<T>> {

    private final RuleSetFactory<T> factory;
    private final State state = new State();

    protected RuleSet(RuleSetFactory<T> factory) {
        this.factory = Preconditions.checkNotNull(factory, "RuleSet.factory");
    }

    /**
     * Puts a value (and the type of the notification that carried it) into the state and runs the
     * rules that take this input and are satisfied. The rule bodies run on the calling thread,
     * outside the state's lock.
     */
    @SuppressWarnings("unchecked")
    public void input(String name, Object value, String actionType) {
        List<RuleDef> toRun = new ArrayList<>();
        State inputs;
        synchronized (state) {
            state.put(name, value);
            state.put(RuleInternalParams.SDK_ACTION_TYPE_PARAM_DEF.getName(), actionType);
            for (RuleDef rule : factory.getDefinition().getRules()) {
                if (rule.hasInput(name) && rule.isSatisfiedBy(state)) {
                    toRun.add(rule);
                }
            }
            inputs = state.snapshot();
        }
        for (RuleDef rule : toRun) {
            ((IRuleBodyExecutor<T>) rule.getExecutor()).execute((T) this, inputs);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + state;
    }
}

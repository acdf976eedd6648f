package info.quavinia.base.rules.puremvc;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import info.quavinia.base.rules.RuleSet;
import info.quavinia.base.rules.RuleSetFactory;

import java.util.HashSet;
import java.util.Set;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * A PureMVC command registered for every input name of a rule set definition. A notification with
 * one of those names goes into the current rule set: its body under the name and its type as
 * the action type. With no current rule set, a new one is created, except for the names given to
 * {@link Builder#ignoreWhenNoRuleSet(String)}, which are then dropped.
 */
public class RuleSetCommandAdapter<T extends RuleSet<T>> extends SimpleCommand {

    private final RuleSetFactory<T> factory;
    private final ImmutableSet<String> ignoredWhenNoRuleSet;
    private T currentRuleSet;

    private RuleSetCommandAdapter(RuleSetFactory<T> factory, Set<String> ignoredWhenNoRuleSet) {
        this.factory = factory;
        this.ignoredWhenNoRuleSet = ImmutableSet.copyOf(ignoredWhenNoRuleSet);
    }

    public static <T extends RuleSet<T>> Builder<T> builder() {
        return new Builder<>();
    }

    /**
     * Replaces the current rule set with a new one, which receives the following notifications.
     */
    public synchronized T createNewRuleSet() {
        currentRuleSet = factory.create();
        return currentRuleSet;
    }

    public synchronized T getCurrentRuleSet() {
        return currentRuleSet;
    }

    /**
     * Drops the current rule set, so it receives no more notifications.
     */
    public synchronized void clearCurrentRuleSet() {
        currentRuleSet = null;
    }

    @Override
    public void execute(INotification notification) {
        T ruleSet;
        synchronized (this) {
            ruleSet = currentRuleSet;
            if (ruleSet == null) {
                if (ignoredWhenNoRuleSet.contains(notification.getName())) {
                    return;
                }
                ruleSet = createNewRuleSet();
            }
        }
        ruleSet.input(notification.getName(), notification.getBody(), notification.getType());
    }

    public static final class Builder<T extends RuleSet<T>> {

        private final Set<String> ignoredWhenNoRuleSet = new HashSet<>();

        private Builder() {
        }

        public Builder<T> ignoreWhenNoRuleSet(String notificationName) {
            ignoredWhenNoRuleSet.add(Preconditions.checkNotNull(notificationName));
            return this;
        }

        /**
         * Registers the adapter on the facade as the command of every input name of the factory's
         * definition.
         */
        public RuleSetCommandAdapter<T> build(RuleSetFactory<T> factory, Facade facade) {
            Preconditions.checkNotNull(factory, "RuleSetCommandAdapter.factory");
            Preconditions.checkNotNull(facade, "RuleSetCommandAdapter.facade");
            RuleSetCommandAdapter<T> adapter = new RuleSetCommandAdapter<>(factory, ignoredWhenNoRuleSet);
            for (String name : factory.getDefinition().getInputNames()) {
                facade.registerCommand(name, adapter);
            }
            return adapter;
        }
    }
}

package info.quavinia.base.rules;

/**
 * Creates the instances of one kind of rule set and gives their shared definition.
 */
public abstract class RuleSetFactory<T extends RuleSet<T>> {

    public RuleSetFactory() {
    }

    public abstract RuleSetDef getDefinition();

    public abstract T create();
}

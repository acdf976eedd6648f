package info.quavinia.base.rules;

/**
 * Parameters that the rules machinery itself puts into a {@link State}.
 */
public interface RuleInternalParams {

    /**
     * The type of the notification that delivered the latest input.
     */
    ParameterDef<String> SDK_ACTION_TYPE_PARAM_DEF = ParameterDef.of("SdkActionType", String.class);
}

package co.pridania.thebudapp.api.mediators;

/**
 * The registration flow's core mediator is registered under this name; it is an
 * IActivationFlowMediator and an IProgressMediator.
 */
public interface IIntroMediator {
    String NAME = "IIntroMediator";
}

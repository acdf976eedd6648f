package co.pridania.thebudapp.api.mediators;

import com.belravan.client.sdk.mediators.IProgressMediator;

/**
 * The progress of a screen that picks and uploads an image.
 */
public interface IImageFragmentProgressMediator extends IProgressMediator {
}

package co.pridania.thebudapp.ui.event;

/**
 * An EventBus event that carries one value.
 */
public class DataEvent<T> {
    private final T mData;

    public DataEvent(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }
}

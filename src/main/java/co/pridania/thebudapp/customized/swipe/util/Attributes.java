package co.pridania.thebudapp.customized.swipe.util;

/**
 * Settings of swipeable lists.
 */
public class Attributes {

    /**
     * Single: opening a row closes the others. Multiple: any number of rows may stay open.
     */
    public enum Mode {
        Single, Multiple
    }
}

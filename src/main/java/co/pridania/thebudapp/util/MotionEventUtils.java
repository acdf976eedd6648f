/*
 * Turns MotionEvent action codes into short names through a static lookup table and writes one
 * trace line per event with the name and its coordinates.
 */
package co.pridania.thebudapp.util;

import android.util.SparseArray;
import android.view.MotionEvent;

public class MotionEventUtils {

    /**
     * The keys 0 to 4 and 8 are the MotionEvent ACTION_DOWN, UP, MOVE, CANCEL, OUTSIDE and SCROLL
     * codes.
     */
    private static final SparseArray<String> EVENT_ACTION_CODE_TO_NAME_LINK = new SparseArray<String>();

    static {
        EVENT_ACTION_CODE_TO_NAME_LINK.put(0, "down");
        EVENT_ACTION_CODE_TO_NAME_LINK.put(1, "up");
        EVENT_ACTION_CODE_TO_NAME_LINK.put(2, "move");
        EVENT_ACTION_CODE_TO_NAME_LINK.put(3, "cancel");
        EVENT_ACTION_CODE_TO_NAME_LINK.put(4, "outside");
        EVENT_ACTION_CODE_TO_NAME_LINK.put(8, "scroll");
    }

    public static void logMotionEvent(MotionEvent motionEvent) {
        // The %5s pads the name to five characters, and the int casts truncate the float
        // coordinates.
        Utils.TRACE_LOGGER.d(String.format("motion event, action = %5s, x=%d, y=%d", getEventActionName(motionEvent),
                (int)motionEvent.getX(), (int)motionEvent.getY()));
    }

    public static String getEventActionName(MotionEvent motionEvent) {
        // The raw getAction value is not masked, so pointer actions with index bits and the
        // unmapped codes 5 to 7 return null, which the log prints as "null".
        return EVENT_ACTION_CODE_TO_NAME_LINK.get(motionEvent.getAction());
    }

}

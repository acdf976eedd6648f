// Stand-in for advrecyclerview's swipe constants: which ways a row may be swiped and which way it went.
package com.h6ah4i.android.widget.advrecyclerview.swipeable;

public interface SwipeableItemConstants {
    int REACTION_CAN_NOT_SWIPE_ANY = 0;
    int REACTION_CAN_SWIPE_LEFT = 1;
    int REACTION_CAN_SWIPE_RIGHT = 1 << 1;
    int REACTION_CAN_SWIPE_BOTH_H = REACTION_CAN_SWIPE_LEFT | REACTION_CAN_SWIPE_RIGHT;

    int RESULT_SWIPED_LEFT = 1;
    int RESULT_SWIPED_RIGHT = 2;
}

/*
 * Defines how trackpad code hands drawing work to a renderer. A Command pairs a gesture stage with
 * up to five float arguments, setDrawCommand passes it in, and doDraw asks for an immediate draw.
 */
package com.galrolia.trackpad.client.views.trackpad;

/** Interface for low-level trackpad drawing commands. */
public interface ITrackpadDrawer {

    final class Command {

        public enum Type {
            DOWN,

            /**
             * Move, drag and scroll each have a start stage, a repeated middle stage and an end
             * stage; MOVE is the repeated stage that follows MOVE_START.
             */
            MOVE_START,
            MOVE, // subsequent
            MOVE_END,

            DRAG_START,
            DRAG_MOVE,
            DRAG_END,

            WAIT_CLICK,
            CLICK,
            RIGHT_CLICK,

            SCROLL_START,
            SCROLL_TICK,
            SCROLL_MOVE,
            SCROLL_END,

            CANCEL,
        }

        /**
         * Arguments a to e are positional and their meaning depends on type. Each constructor sets
         * only the leading ones, so the rest stay at 0.
         */
        public Type type;
        public float a;
        public float b;
        public float c;
        public float d;
        public float e;

        public Command(Type commandType) {
            type = commandType;
        }

        public Command(Type commandType, float firstValue, float secondValue) {
            type = commandType;
            a = firstValue;
            b = secondValue;
        }

        public Command(Type commandType, float firstValue, float secondValue, float thirdValue, float fourthValue) {
            type = commandType;
            a = firstValue;
            b = secondValue;
            c = thirdValue;
            d = fourthValue;
        }

        public Command(Type commandType, float firstValue, float secondValue, float thirdValue, float fourthValue, float fifthValue) {
            type = commandType;
            a = firstValue;
            b = secondValue;
            c = thirdValue;
            d = fourthValue;
            e = fifthValue;
        }
    }

    void setDrawCommand(Command command); // request a specific draw operation

    void doDraw(); // draw immediately

}

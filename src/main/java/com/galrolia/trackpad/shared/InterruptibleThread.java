package com.galrolia.trackpad.shared;

public class InterruptibleThread extends Thread {

    @Override
    public void run() {
        // Clears a flag left by an earlier interrupt, so subclasses must call super.run() first.
        _interruptFlag = false;
    }

    /** Interrupts thread and also sets _interruptFlag which the sub-classed thread can check against in an exception. */
    @Override
    public void interrupt() {
        // Set before super.interrupt() so the woken thread already sees it when its exception
        // arrives.
        _interruptFlag = true;
        super.interrupt();
    }

    protected boolean _interruptFlag;

}

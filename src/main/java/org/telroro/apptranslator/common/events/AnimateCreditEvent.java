/*
 * Event carrying a credit delta and a reset flag. The no-arg constructor leaves them at 0 and
 * false, and toString shows only the delta, for example AnimateCreditEvent{5}.
 */
package org.telroro.apptranslator.common.events;

public class AnimateCreditEvent extends NamedEvent {

    public int creditDelta = 0;
    public boolean resetAdTimer = false;

    public AnimateCreditEvent() {
    }

    public AnimateCreditEvent(int creditDelta, boolean resetAdTimer) {
        this.creditDelta = creditDelta;
        this.resetAdTimer = resetAdTimer;
    }

    @Override
    public String toString() {
        return super.toString() + "{" + creditDelta + "}";
    }
}

/*
 * Orders Runnables ascending by priority and places nulls first. Each non-null argument is cast to
 * PriorityFuture, so any other Runnable type throws ClassCastException. For example, priorities 3
 * and 7 compare as -1, so the priority 3 task sorts ahead.
 */
package org.telroro.apptranslator.common.executors;

import java.util.Comparator;

class PriorityFutureComparator implements Comparator<Runnable> {
    @Override
    public int compare(Runnable left, Runnable right) {
            if (left == null && right == null) {
                return 0;
            } else if (left == null) {
                return -1;
            } else if (right == null) {
                return 1;
            }

            int leftPriority = ((PriorityFuture) left).getPriority();
            int rightPriority = ((PriorityFuture) right).getPriority();

            return leftPriority > rightPriority ? 1 :
                    (leftPriority == rightPriority ? 0 : -1);
    }
}

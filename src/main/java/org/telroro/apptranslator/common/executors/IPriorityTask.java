/*
 * Contract for tasks that expose a readable and settable integer priority.
 */
package org.telroro.apptranslator.common.executors;

public interface IPriorityTask {
    void setPriority(int val);

    int getPriority();
}

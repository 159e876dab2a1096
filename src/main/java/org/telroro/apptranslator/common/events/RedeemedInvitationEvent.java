/*
 * Event carrying a set of invitation strings, which starts empty. toString lists them in the set's
 * iteration order, which HashSet leaves unspecified.
 */
package org.telroro.apptranslator.common.events;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RedeemedInvitationEvent extends NamedEvent {

    public Set<String> redeemedInvitations = new HashSet<>();

    @Override
    public String toString() {
        return super.toString() + "{" + Arrays.toString(redeemedInvitations.toArray()) + "}";
    }
}

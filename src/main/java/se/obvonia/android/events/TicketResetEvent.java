package se.obvonia.android.events;

import se.obvonia.android.mobitime.patternticket.Models.PatternTicket;

/**
 * Posted on the EventBus when a ticket's client state was reset (PatternTicket.Preview.resetTicketIfNeeded).
 */
public class TicketResetEvent {

	public final PatternTicket ticket;

	public TicketResetEvent(PatternTicket ticket) {
		this.ticket = ticket;
	}
}

package weblogic.jaxrs.server.portable;

// Makes the receivers that a monitoring controller hands the events of its application to.
public interface MonitoringEventReceiverFactory {
	// Receives one event: its type ("request", "dispatch", "response" or "error"), the id of the
	// request, and the request, resource method, response or error it is about.
	interface EventReceiver {
		/**
		 * Detail is typed Object, so a receiver casts it by event type; events that share a
		 * requestId concern the same request.
		 */
		void onEvent(String type, long requestId, Object detail);
	}

	// A receiver for the named application, or null for none.
	EventReceiver createEventReceiver(String applicationName);
}

package weblogic.jaxrs.server.portable;

// Monitors the requests of one JAX-RS application.
public interface MonitoringController {
	// The factory is asked for a receiver of this application's events.
	void addMonitoringEventReceiverFactory(MonitoringEventReceiverFactory factory);

	// The listener is called once the application has been initialized with this controller.
	void addOnLoadedListener(MonitoringControllerLoadListener listener);

	// The system root resource that reports what the controllers count; one object for all.
	Object getSingletonMonitoringResource();

	// Stops monitoring; called when the application's servlet is destroyed.
	void onUnload();
}

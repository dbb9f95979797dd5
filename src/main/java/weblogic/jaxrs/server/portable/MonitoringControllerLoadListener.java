package weblogic.jaxrs.server.portable;

// Told when a monitoring controller has been loaded with its application.
public interface MonitoringControllerLoadListener {
	/**
	 * The controller passed is the one whose application has just been loaded.
	 */
	void monitoringControllerLoaded(MonitoringController controller);
}

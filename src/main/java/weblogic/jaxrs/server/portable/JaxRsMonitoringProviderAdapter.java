/*
 * Counts and forwards the monitoring events of one JAX-RS application. Jersey calls the listener
 * methods for each request, dispatch, response and error; each of these goes through event, which
 * drops it until onLoaded has run, raises the matching counter and hands the type, id and detail
 * to every receiver made from the registered factories. onLoaded also adds this controller to a
 * static resource shared by all instances, whose get prints one line of counts per loaded
 * controller; onUnload takes it out again and clears the receivers. Factories must be added before
 * onLoaded, since receivers are only made there.
 */
package weblogic.jaxrs.server.portable;

import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.api.model.AbstractResourceModelContext;
import com.sun.jersey.api.model.AbstractResourceModelListener;
import com.sun.jersey.api.model.AbstractSubResourceLocator;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.monitoring.DispatchingListener;
import com.sun.jersey.spi.monitoring.RequestListener;
import com.sun.jersey.spi.monitoring.ResponseListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.ext.ExceptionMapper;

import weblogic.jaxrs.server.portable.servlet.ServletContainer;

// The monitoring controller of one application. Added to the application's singletons, Jersey
// takes it as a provider: its monitoring listeners see every request, resource method dispatch,
// response and error, and it is told as a resource model listener when the application is loaded.
public class JaxRsMonitoringProviderAdapter implements MonitoringController,
		RequestListener, DispatchingListener, ResponseListener,
		AbstractResourceModelListener {

	/**
	 * A single static instance, so the counts of every loaded controller show on the same
	 * resource.
	 */
	private static final MonitoringResource RESOURCE = new MonitoringResource();

	private final ServletContainer servlet;

	/**
	 * Copy-on-write lists let request threads iterate in event while loading or unloading changes
	 * the lists.
	 */
	private final List<MonitoringEventReceiverFactory> factories = new CopyOnWriteArrayList<MonitoringEventReceiverFactory>();

	private final List<MonitoringEventReceiverFactory.EventReceiver> receivers = new CopyOnWriteArrayList<MonitoringEventReceiverFactory.EventReceiver>();

	private final List<MonitoringControllerLoadListener> loadListeners = new CopyOnWriteArrayList<MonitoringControllerLoadListener>();

	private final AtomicLong requests = new AtomicLong();

	private final AtomicLong dispatches = new AtomicLong();

	private final AtomicLong errors = new AtomicLong();

	/**
	 * Written by onLoaded and onUnload, read on every request thread in event.
	 */
	private volatile boolean running = false;

	public JaxRsMonitoringProviderAdapter(ServletContainer servlet) {
		this.servlet = servlet;
	}

	public void addMonitoringEventReceiverFactory(
			MonitoringEventReceiverFactory factory) {
		factories.add(factory);
	}

	public void addOnLoadedListener(MonitoringControllerLoadListener listener) {
		loadListeners.add(listener);
	}

	public Object getSingletonMonitoringResource() {
		return RESOURCE;
	}

	// The application has been initialized with this controller: make the receivers, start
	// counting and tell the listeners.
	public void onLoaded(AbstractResourceModelContext context) {
		// A second call would make a second receiver per factory and add this controller to the
		// resource twice.
		if (running) {
			return;
		}
		for (MonitoringEventReceiverFactory factory : factories) {
			MonitoringEventReceiverFactory.EventReceiver receiver = factory
					.createEventReceiver(servlet.getServletName());
			if (receiver != null) {
				receivers.add(receiver);
			}
		}
		// Set only after all receivers are in place, so no event reaches a partly built list.
		running = true;
		RESOURCE.controllers.add(this);
		for (MonitoringControllerLoadListener listener : loadListeners) {
			listener.monitoringControllerLoaded(this);
		}
	}

	public void onUnload() {
		// Counters are not reset and factories are kept, so a later onLoaded rebuilds the
		// receivers and continues from the old counts.
		running = false;
		RESOURCE.controllers.remove(this);
		receivers.clear();
	}

	public void onRequest(long id, ContainerRequest request) {
		event(requests, "request", id, request);
	}

	public void onResourceMethod(long id, AbstractResourceMethod method) {
		event(dispatches, "dispatch", id, method);
	}

	public void onSubResource(long id, Class subResource) {
	}

	public void onSubResourceLocator(long id,
			AbstractSubResourceLocator locator) {
	}

	public void onResponse(long id, ContainerResponse response) {
		// A null counter means receivers see responses but no count is kept for them.
		event(null, "response", id, response);
	}

	public void onError(long id, Throwable error) {
		event(errors, "error", id, error);
	}

	public void onMappedException(long id, Throwable error,
			ExceptionMapper mapper) {
		// Mapped exceptions count as errors just like unmapped ones.
		event(errors, "error", id, error);
	}

	/**
	 * For example, onError(7, e) while running raises errors by one and calls onEvent("error", 7,
	 * e) on each receiver; before onLoaded or after onUnload it does nothing.
	 */
	private void event(AtomicLong counter, String type, long id, Object detail) {
		if (!running) {
			return;
		}
		if (counter != null) {
			counter.incrementAndGet();
		}
		for (MonitoringEventReceiverFactory.EventReceiver receiver : receivers) {
			receiver.onEvent(type, id, detail);
		}
	}

	// The system monitoring resource, shared by all applications: one line of counts for each
	// running controller, named by its servlet.
	@Path("monitoring")
	public static class MonitoringResource {
		private final List<JaxRsMonitoringProviderAdapter> controllers = new CopyOnWriteArrayList<JaxRsMonitoringProviderAdapter>();

		@GET
		@Produces("text/plain")
		public String get() {
			StringBuilder sb = new StringBuilder();
			for (JaxRsMonitoringProviderAdapter c : controllers) {
				// Each line reads like "s requests=3 dispatches=2 errors=0" for a servlet named s.
				sb.append(c.servlet.getServletName()).append(" requests=")
						.append(c.requests.get()).append(" dispatches=")
						.append(c.dispatches.get()).append(" errors=")
						.append(c.errors.get()).append('\n');
			}
			return sb.toString();
		}
	}
}

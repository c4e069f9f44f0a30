/*
 * Passes each ServiceTracker callback unchanged to the MarshallerTracker given at construction.
 * The tracker's package-private add, modify and remove methods then serve as the customizer.
 */
package com.zalnoren.mbs.services.remote.event.util;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

final class MTracker implements ServiceTrackerCustomizer<Object, Object> {

	/**
	 * Receives every callback and is never reassigned.
	 */
	final MarshallerTracker mt;

	MTracker(MarshallerTracker mt) {
		this.mt = mt;
	}

	public Object addingService(ServiceReference<Object> reference) {
		return mt.addingService(reference);
	}

	public void modifiedService(ServiceReference<Object> reference, Object service) {
		mt.modifiedService(reference, service);
	}

	public void removedService(ServiceReference<Object> reference, Object service) {
		mt.removedService(reference, service);
	}

}

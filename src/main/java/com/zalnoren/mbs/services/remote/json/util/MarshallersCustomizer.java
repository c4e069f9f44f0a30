/*
 * Feeds OSGi service-tracker events for marshaller services into a RemoteServicesTracker. A
 * service is tracked only when addMarshaller accepts it, and a modified service is re-registered
 * by removing it and then adding it again.
 */
package com.zalnoren.mbs.services.remote.json.util;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class MarshallersCustomizer implements ServiceTrackerCustomizer<Object, ServiceReference<Object>> {

	RemoteServicesTracker rst;

	MarshallersCustomizer(RemoteServicesTracker rst) {
		this.rst = rst;
	}

	@Override
	public ServiceReference<Object> addingService(ServiceReference<Object> reference) {
		return rst.addMarshaller(reference) ? reference : null;
	}

	@Override
	public void modifiedService(ServiceReference<Object> reference, ServiceReference<Object> serviceRef) {
		rst.removeMarshaller(reference);
		rst.addMarshaller(reference);
	}

	@Override
	public void removedService(ServiceReference<Object> reference, ServiceReference<Object> serviceRef) {
		rst.removeMarshaller(reference);
	}

}

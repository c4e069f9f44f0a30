/*
 * Connects a service tracker to RemoteServicesTracker. A service is tracked only if
 * addRemoteService accepts it, a modified service is removed and then added again with its current
 * properties, and a removed service is dropped.
 */
package com.zalnoren.mbs.services.remote.json.util;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class RSCustomizer implements ServiceTrackerCustomizer<Object, ServiceReference<Object>>
{
    RemoteServicesTracker rst;

    RSCustomizer(RemoteServicesTracker provider) {
        super();
        this.rst = provider;
    }

    public ServiceReference<Object> addingService(ServiceReference<Object> reference)
    {
        // Returning null tells the ServiceTracker not to track this reference, so later modified
        // or removed callbacks never arrive for it.
        return this.rst.addRemoteService(reference) ? reference : null;
    }

    public void modifiedService(ServiceReference<Object> reference, ServiceReference<Object> service)
    {
        this.rst.removeRemoteService(reference);
        this.rst.addRemoteService(reference);
    }

    public void removedService(ServiceReference<Object> reference, ServiceReference<Object> service)
    {
        this.rst.removeRemoteService(reference);
    }
}

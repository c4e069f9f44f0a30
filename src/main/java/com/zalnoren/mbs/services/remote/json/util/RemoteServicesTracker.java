/*
 * Tracks OSGi services that export interfaces and services that provide JSON marshallers, and
 * serves both to the JSON-RPC layer by PID. Two ServiceTrackers opened in the constructor drive
 * the add and remove callbacks, which maintain PID-to-reference maps. The RemoteService for a
 * reference and the Introspector for a marshaller PID are created on first request and cached. All
 * four maps are guarded by the static SYNC lock; getService runs outside it, and the lock is then
 * taken again to check that the registration is still current. After stop, the add callbacks do
 * nothing because of the closed flag, and the remove callbacks only release the service.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.util.json.Introspector;
import com.zalnoren.util.json.Marshaller;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Service tracker for RemoteServices and Marshallers.
 */

class RemoteServicesTracker implements RemoteServiceConstants {
    /**
     * Matches any service that has the service.exported.interfaces property, whatever its value;
     * addRemoteService narrows this with Util.isSupportedRemoteService.
     */
    private static final String RS_FILTER  = "(service.exported.interfaces=*)";
    /**
     * Matches services registered under either Marshaller interface, the mbs one or the json util
     * one.
     */
    private static final String MS_FILTER  = "(|(" + Constants.OBJECTCLASS + '=' +
             com.zalnoren.mbs.services.remote.json.Marshaller.class.getName() + ")("
            + Constants.OBJECTCLASS + '=' + Marshaller.class.getName() + "))";
    /**
     * Static, so every tracker instance shares this one lock.
     */
    private static final Object SYNC       = new Object();

    /**
     * PID to service reference; a reference is stored under each of its PIDs.
     */
    final Map<String, ServiceReference<Object> >    remoteServiceRefs = new HashMap<String, ServiceReference<Object> >();
    /**
     * Reference to the RemoteService that getRemoteService built for it.
     */
    final Map<ServiceReference<Object> , RemoteService> remoteServices    = new HashMap<ServiceReference<Object> , RemoteService>();
    /**
     * Marshaller PID to its service reference; only String PIDs are stored.
     */
    final Map<String, ServiceReference<Object> >    marshallers       = new HashMap<String, ServiceReference<Object> >();
    /**
     * Marshaller PID to the Introspector that getIntrospector built for it.
     */
    final Map<String, Introspector>                  introspectors     = new HashMap<String, Introspector>();

    private ServiceTracker<Object, ServiceReference<Object> > remoteServicesTracker;
    private ServiceTracker<Object, ServiceReference<Object> > marshallersTracker;
    private final BundleContext                                context;
    private final Log                                          log;
    private final boolean                                      security;
    /**
     * Set by stop; the add and remove callbacks check it under SYNC, and once it is true the add
     * callbacks do nothing and the remove callbacks only release the service.
     */
    private boolean                                            closed = false;

    /**
     * Constructor. Instantiating a tracker instance automatically starts it. Call {@link #stop()}
     * to stop the trackers.
     * 
     * @param context  bundle context
     * @param log      trace mechanism
     * @param security whether remote calls are dispatched in privileged blocks
     */

    public RemoteServicesTracker(BundleContext context, Log log, boolean security) {
        this.context = context;
        this.log = log;
        this.security = security;

        // The trackers are opened before the constructor returns, so callbacks for services that
        // are already registered can arrive during construction.
        closed = false;
        try {
            // Both filters are fixed strings. If parsing one fails anyway, any tracker not yet
            // created stays null, and stop skips it.
            remoteServicesTracker = new ServiceTracker<Object, ServiceReference<Object> >(
                    context, context.createFilter(RS_FILTER),
                    new RSCustomizer(this));
            remoteServicesTracker.open();

            marshallersTracker = new ServiceTracker<Object, ServiceReference<Object> >(
                    context, context.createFilter(MS_FILTER),
                    new MarshallersCustomizer(this));
            marshallersTracker.open();
        } catch (InvalidSyntaxException e) {
            // ignore
        }
    }

    /**
     * Stops the tracker (internal logic clean up).
     */

    public void stop() {
        // closed is set and the maps cleared under the lock before the trackers are closed, so
        // removal callbacks fired by close only release their service.
        synchronized (SYNC) {
            closed = true;
            remoteServiceRefs.clear();
            remoteServices.clear();
            marshallers.clear();
            introspectors.clear();
        }

        if (remoteServicesTracker != null) {
            remoteServicesTracker.close();
            remoteServicesTracker = null;
        }

        if (marshallersTracker != null) {
            marshallersTracker.close();
            marshallersTracker = null;
        }
    }

    /**
     * A callback - must be invoked whenever a service with exported interfaces is registered in the SR.
     * 
     * @param  reference registered remote service
     * @return true if the remote service is fully processed (i.e. if it supports the JSON-RPC
     *         intents in which case it is going to be processed by this exporter)
     */

    boolean addRemoteService(ServiceReference<Object> reference) {
        // Services whose exported interfaces, intents or configs are not accepted are not
        // recorded.
        if (!Util.isSupportedRemoteService(reference, log)) {
            return false;
        }

        Object pid = reference.getProperty(Constants.SERVICE_PID);
        synchronized (SYNC) {
            if (closed) {
                return false;
            }
            // The PID property may be a String, a String[] or a Collection. The reference is
            // stored under each PID, replacing any earlier reference with the same PID.
            if (pid instanceof String) {
                remoteServiceRefs.put((String)pid, reference);
                if (log.getDebug())
                    log.debug(NLS.fmt("Exported remote service with PID: {0}", pid), null);
            } else if (pid instanceof String[]) {
                String[] pids = (String[])pid;
                for (int i = 0; i < pids.length; i++) {
                    remoteServiceRefs.put(pids[i], reference);
                    if (log.getDebug())
                        log.debug(NLS.fmt("Exported remote service with PID: {0}", pids[i]), null);
                }
            } else if (pid instanceof Collection) {
                Collection<String> pids = (Collection<String>)pid;
                Iterator<String> i = pids.iterator();
                while (i.hasNext()) {
                    String nextPid = i.next();
                    remoteServiceRefs.put(nextPid, reference);
                    if (log.getDebug())
                        log.debug(NLS.fmt("Exported remote service with PID: {0}", nextPid), null);
                }
            } else {
                // services are handled only by their PID
                return false;
            }
        }
        return true;
    }

    /**
     * A callback - must be invoked whenever a tracked remote service is unregistered.
     * 
     * @param reference reference to the unregistered remote service
     */

    void removeRemoteService(ServiceReference<Object> reference) {
        // Removes every PID key of the reference and its cached RemoteService, then releases the
        // service.
        Object pid = reference.getProperty(Constants.SERVICE_PID);
        synchronized (SYNC) {
            if (closed) {
                context.ungetService(reference);
                return;
            }
            // A key is removed only while it still maps to this reference, so a newer service with
            // the same PID stays.
            if (pid instanceof String) {
                remoteServiceRefs.remove(pid, reference);
            } else if (pid instanceof String[]) {
                String[] pids = (String[])pid;
                for (int i = 0; i < pids.length; i++)
                    remoteServiceRefs.remove(pids[i], reference);
            } else if (pid instanceof Collection) {
                Collection<String> pids = (Collection<String>)pid;
                Iterator<String> i = pids.iterator();
                while (i.hasNext())
                    remoteServiceRefs.remove(i.next(), reference);
            }
            remoteServices.remove(reference);
        }
        context.ungetService(reference);
    }

    /**
     * A callback - must be invoked whenever a service implementing {@link Marshaller} interface
     * is registered in the SR.
     * 
     * @param sRef registered marshalling service
     * @return true if the marshalling service is registered (i.e. if its PID is a String)
     */

    boolean addMarshaller(ServiceReference<Object> sRef) {
        // Non-String PIDs are rejected, so a marshaller can be looked up only by a single String
        // PID.
        Object pid = sRef.getProperty(Constants.SERVICE_PID);
        if (pid instanceof String) {
            synchronized (SYNC) {
                if (closed) {
                    return false;
                }
                marshallers.put((String)pid, sRef);
            }
        } else
            return false;
        return true;
    }

    /**
     * A callback - must be invoked whenever a service implementing {@link Marshaller} interface
     * is unregistered.
     * 
     * @param sRef reference to the unregistered marshalling service
     */

    void removeMarshaller(ServiceReference<Object> sRef) {
        Object pid = sRef.getProperty(Constants.SERVICE_PID);
        synchronized (SYNC) {
            if (closed) {
                context.ungetService(sRef);
                return;
            }
            // Dropping the cached Introspector means the next getIntrospector call for this PID
            // does not reuse the departed marshaller; a newer marshaller with the same PID stays.
            marshallers.remove(pid, sRef);
            introspectors.remove(pid);
        }
        context.ungetService(sRef);
    }

    public ServiceReference<Object> getRemoteServiceRef(String pid) {
        synchronized (SYNC) {
            return remoteServiceRefs.get(pid);
        }
    }

    /**
     * Returns the cached RemoteService for the reference if there is one. Otherwise it gets the
     * service and uses it directly when it already implements RemoteService, or wraps it in a
     * RemoteServiceWraper. It returns null when the service cannot be obtained, or when pid no
     * longer maps to this reference once the result is ready; in that case nothing is cached.
     */
    public RemoteService getRemoteService(ServiceReference<Object> toGet, String pid) {
        synchronized (SYNC) {
            RemoteService service = remoteServices.get(toGet);
            if (service != null)
                return service;
        }

        Object service = context.getService(toGet);
        if (service != null) {
            RemoteService rservice = null;
            if (service instanceof RemoteService)
                rservice = (RemoteService)service;
            else {
                // A single String becomes a one-element array, and "*" on its own is replaced by
                // all of the service's objectClass names.
                Object interfacesVal = toGet.getProperty("service.exported.interfaces");
                String[] interfaces = interfacesVal instanceof String ? new String[] { (String)interfacesVal }
                                                                      : (String[])interfacesVal;
                if (interfaces.length == 1 && "*".equals(interfaces[0])) {
                    interfaces = (String[])toGet.getProperty(Constants.OBJECTCLASS);
                }
                // The session map is passed whenever remote.session.arguments.enabled is present,
                // whatever its value.
                rservice = new RemoteServiceWraper(service, interfaces,
                                                   toGet.getProperty("remote.json.marshalling.pid")/* marshaling pid */,
                                                   toGet.getProperty("remote.session.arguments.enabled")!= null/* pass session */, this, log, security);
            }

            synchronized (SYNC) {
                // Checked again under the lock because the service may have been unregistered or
                // replaced while it was being obtained without holding SYNC.
                if (remoteServiceRefs.get(pid) != toGet)
                    return null;
                else
                    remoteServices.put(toGet, rservice);
            }

            return rservice;
        }

        return null;
    }

    /**
     * Appends the exported method descriptions of all tracked remote services to the given call object.
     * 
     * @param  rpcCall request JSON-RPC object
     * @return the request object with the exported methods as "result", or with an "error" entry on failure
     */

    public JSONObject listMethods(JSONObject rpcCall) {
        // Request params are removed so the same object can be returned as the response.
        rpcCall.remove("params");

        synchronized (SYNC) {
            try {
                Iterator<String> keys = remoteServiceRefs.keySet().iterator();
                while (keys.hasNext()) {
                    String pid = keys.next();
                    ServiceReference<Object> ref = remoteServiceRefs.get(pid);
                    Object _methods = ref.getProperty("remote.exported.methods");
                    if (_methods instanceof String) {
                        // JSONObject.append collects the values into a "result" array; if no
                        // service publishes remote.exported.methods, no "result" key is added.
                        rpcCall.append("result", _methods);
                    } else if (_methods instanceof String[]) {
                        String[] m = (String[])_methods;
                        for (int i = 0; i < m.length; i++)
                            rpcCall.append("result", m[i]);
                    }
                }
            } catch (Throwable e) {
                // Any failure turns the response into a JSON-RPC internal error with code -32603.
                Util.appendError(rpcCall, -32603, null, e, null);
            }
        }

        return rpcCall;
    }

    /**
     * Returns introspector for a marshaller service PID or null if no such marshaller is found. No marshaller service PID from
     * an exported remote service means that the default introspector (with no custom marshallers) should be used.
     * 
     * @see com.zalnoren.util.json.Introspector
     */

    public Introspector getIntrospector(Object pid) {
        // Returns the cached Introspector for pid, or builds one from the marshaller service. A
        // pid that is null or not registered as a marshaller yields null, which
        // RemoteServiceWraper treats as "use the default introspector".
        ServiceReference<Object> mRef = null;
        Introspector introspector = null;
        synchronized (SYNC) {
            introspector = introspectors.get(pid);
            if (introspector == null)
                mRef = marshallers.get(pid);
        }

        if (mRef != null) {
            Object marshaller = context.getService(mRef);
            // Services of the mbs Marshaller interface are adapted through MarshallerWrapper; any
            // other service is cast to the json util Marshaller.
            if (marshaller instanceof com.zalnoren.mbs.services.remote.json.Marshaller) {
                introspector = new Introspector(new Marshaller[] { 
                                                        new MarshallerWrapper(
                                                                (com.zalnoren.mbs.services.remote.json.Marshaller)
                                                                        marshaller) });
            } else {
                introspector = new Introspector(new Marshaller[] { (Marshaller)marshaller });
            }

            synchronized (SYNC) {
                // If the marshaller was removed while the introspector was being built, the result
                // is discarded and the service obtained above is released.
                if (marshallers.get(pid) == null) {
                    introspector = null;
                } else {
                    // The cast holds because marshallers has only String keys and this branch runs
                    // only when pid is found there.
                    introspectors.put((String)pid, introspector);
                }
            }

            if (introspector == null) {
                context.ungetService(mRef);
            }
        }

        return introspector;
    }
}

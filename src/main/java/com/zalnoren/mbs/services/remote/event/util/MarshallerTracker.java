/*
 * Tracks marshaller services that carry an event topic property and finds, for each event topic,
 * an Introspector built around the first marshaller that matches it. The ServiceTracker customizer
 * calls addingService, modifiedService and removedService, which keep mRefs and marshallers as
 * parallel lists. findIntrospector scans those lists lazily and caches the result in mMap, and
 * introToMarshaller lets removeCachedIntrospectors drop the cache entries of a departing service.
 * Failed lookups are cached in mNullsMap, stamped with the modified counter, so a topic is scanned
 * again only after marshallers are added or modified. The marshallers list's monitor guards all
 * of this state.
 */
package com.zalnoren.mbs.services.remote.event.util;

import com.zalnoren.mbs.services.remote.json.util.MarshallerWrapper;
import com.zalnoren.util.json.Introspector;
import com.zalnoren.util.json.Marshaller;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventConstants;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This class represents a Marshaller tracker which holds a mapping between topics and their related services.
 * <p>
 * Each tracked service not implementing {@link Marshaller} is wrapped in a {@link MarshallerWrapper}.
 */
public class MarshallerTracker {
	BundleContext bc;

	Log log;

	ServiceTracker<Object, Object> mTracker;

	/**
	 * Kept index-aligned with marshallers, so removedService deletes the same index from both
	 * lists.
	 */
	List<ServiceReference<?>> mRefs = new ArrayList<ServiceReference<?>>();

	List<Object> marshallers = new ArrayList<Object>();

	/**
	 * Positive cache of topic to Introspector, filled only by findIntrospector.
	 */
	Map<String, Introspector> mMap = new HashMap<String, Introspector>();

	/**
	 * Topics that matched no marshaller, each mapped to the modified count at the time of the
	 * lookup; an entry is valid only while the count is unchanged.
	 */
	Map<String, Integer> mNullsMap = new HashMap<String, Integer>();

	/**
	 * Links each cached Introspector back to the service it wraps, so removeCachedIntrospectors can
	 * find the entries to evict.
	 */
	Map<Introspector, Object> introToMarshaller = new HashMap<Introspector, Object>();

	/**
	 * Fallback for any topic without a match, built with an empty marshaller array.
	 */
	Introspector defaultIntrospector;

	/**
	 * Incremented by addingService and modifiedService to invalidate cached misses; removedService
	 * leaves it unchanged.
	 */
	int modified;

	boolean closed = false;

	/**
	 * Matches both the current and the deprecated Marshaller interfaces; the latter are wrapped in a MarshallerWrapper
	 */
	private static final String FILTER_STR = new StringBuilder().append("(|(objectClass=")
			.append(Marshaller.class.getName()).append(")(").append(Constants.OBJECTCLASS)
			.append("=com.zalnoren.mbs.services.remote.json.Marshaller))").toString();

	/**
	 * Constructor
	 * 
	 * @param bc
	 * @param log
	 */
	public MarshallerTracker(BundleContext bc, Log log) {
		this.bc = bc;
		this.log = log;
		defaultIntrospector = new Introspector(new Marshaller[0]);

		closed = false;
		Filter filter = null;
		try {
			filter = bc.createFilter(FILTER_STR);
		} catch (InvalidSyntaxException e) {
		}
		// The customizer routes callbacks into this instance, and open() delivers services that
		// are already registered, so addingService can run before the constructor returns.
		mTracker = new ServiceTracker(bc, filter, new MTracker(this));
		mTracker.open();
	}

	/**
	 * This method cleans & closes the tracker
	 */
	public void close() {
		// The state is cleared and closed is set under the same lock the callbacks take, so a
		// later addingService declines the service.
		synchronized (marshallers) {
			mRefs.clear();
			marshallers.clear();
			mMap.clear();
			introToMarshaller.clear();
			mNullsMap.clear();
			closed = true;
		}
		// Runs outside the lock; the removedService calls it triggers see closed and only release
		// their service.
		mTracker.close();
	}

	/**
	 * Tracks only references whose event topic property is a string or a non-empty array; returning
	 * null tells ServiceTracker not to track the reference.
	 */
	Object addingService(ServiceReference<Object> reference) {
		String[] topics = topics(reference);
		if (topics != null && topics.length > 0) {
			Object m = bc.getService(reference);
			if (m != null) {
				synchronized (marshallers) {
					if (closed) {
						bc.ungetService(reference);
						return null;
					}
					mRefs.add(reference);
					marshallers.add(m);
					// A new marshaller may match topics cached as misses, so bumping the counter
					// makes those entries stale.
					modified++;
				}
				return m;
			}
		}
		return null;
	}

	/**
	 * The event topic property as an array; a single string becomes a one-element array.
	 */
	private static String[] topics(ServiceReference<?> reference) {
		Object topicsVal = reference.getProperty(EventConstants.EVENT_TOPIC);
		return topicsVal instanceof String ? new String[] { (String) topicsVal } : (String[]) topicsVal;
	}

	void modifiedService(ServiceReference<Object> reference, Object service) {
		synchronized (marshallers) {
			if (!closed) {
				// The service stays in the lists, but the introspectors cached for it are dropped,
				// because its topic and decapitalize properties are read again on the next lookup.
				removeCachedIntrospectors(service);
				modified++;
			}
		}
	}

	void removedService(ServiceReference<Object> reference, Object service) {
		synchronized (marshallers) {
			if (!closed) {
				// An identity search finds the first occurrence and removes that index from both
				// parallel lists.
				for (int i = 0; i < marshallers.size(); i++) {
					if (marshallers.get(i) == service) {
						marshallers.remove(i);
						mRefs.remove(i);
						break;
					}
				}
				removeCachedIntrospectors(service);
			}
		}
		bc.ungetService(reference);
	}

	/**
	 * Removes every cached topic whose Introspector wraps the given service, using the iterator's
	 * remove to edit mMap while scanning it. Callers hold the marshallers lock.
	 */
	void removeCachedIntrospectors(Object service) {
		Iterator<String> keys = mMap.keySet().iterator();
		while (keys.hasNext()) {
			String topic = keys.next();
			Object introspector = mMap.get(topic);
			if (introToMarshaller.get(introspector) == service) {
				keys.remove();
				introToMarshaller.remove(introspector);
			}
		}
	}
	
	/**
	 * Get the introspector instance for the specified topic or the default introspector if no such is found.
	 * 
	 * @param topic
	 * @return introspector
	 */
	public Introspector findIntrospector(String topic) {
		Introspector introspector = null;
		synchronized (marshallers) {
			if (!closed) {
				introspector = mMap.get(topic);
				if (introspector == null) {
					Integer modI = mNullsMap.get(topic);
					// A miss recorded under an older modified count is discarded, so the topic is
					// scanned again.
					if (modI != null && modI.intValue() != modified) {
						mNullsMap.remove(topic);
						modI = null;
					}
					if (modI == null) {
						l1: for (int i = 0; i < marshallers.size(); i++) {
							ServiceReference<?> mRef = mRefs.get(i);
							String[] topics = topics(mRef);
							Object marshaller = marshallers.get(i);
							for (int j = 0; j < topics.length; j++) {
								if (topic.equals(topics[j])
										|| ((topics[j].charAt(topics[j].length() - 1) == '*') && topic.regionMatches(
												0, topics[j], 0, topics[j].length() - 1))) {
									// The decapitalize flag may be a Boolean or a String. Any
									// other value uses the one-argument constructor for current
									// marshallers and false for marshallers of the deprecated
									// interface, which are wrapped.
									Object decapVal = mRef.getProperty("mbs.json.decapitalize.beans");
									if (decapVal instanceof Boolean) {
										boolean decap = ((Boolean) decapVal).booleanValue();
										introspector = marshaller instanceof Marshaller ? new Introspector(decap,
												new Marshaller[] { (Marshaller) marshaller }) : new Introspector(decap,
												new Marshaller[] { new MarshallerWrapper(
														(com.zalnoren.mbs.services.remote.json.Marshaller) marshaller) });
									} else if (decapVal instanceof String) {
										// Boolean.valueOf gives true only for "true", ignoring
										// case.
										boolean decap = Boolean.valueOf((String) decapVal).booleanValue();
										introspector = marshaller instanceof Marshaller ? new Introspector(decap,
												new Marshaller[] { (Marshaller) marshaller }) : new Introspector(decap,
																			new Marshaller[] { new MarshallerWrapper(
																			(com.zalnoren.mbs.services.remote.json.Marshaller) marshaller) });
									} else {
										introspector = marshaller instanceof Marshaller ? new Introspector(
												new Marshaller[] { (Marshaller) marshaller }) : new Introspector(false,
												new Marshaller[] { new MarshallerWrapper(
														(com.zalnoren.mbs.services.remote.json.Marshaller) marshaller) });
									}
									// Caches the hit and links it to its marshaller so
									// removeCachedIntrospectors can evict it later.
									mMap.put(topic, introspector);
									introToMarshaller.put(introspector, marshaller);
									break l1;
								}
							}
						}
						if (introspector == null) {
							// Stamps the miss with the current count, so repeated lookups skip the
							// scan until a marshaller is added or modified.
							mNullsMap.put(topic, new Integer(modified));
						}
					}
				}
			}
		}
		// Never returns null: a miss or a closed tracker yields the default introspector.
		return introspector == null ? defaultIntrospector : introspector;
	}
}

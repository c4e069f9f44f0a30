package com.zalnoren.mbs.services.remote.event;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The RemoteEvents interface represents a service which can be accessed remotely and provides events forwarding
 * functionality.
 * <p>
 * {@link RemoteEvents} service provides three sets of {@link RemoteEvents#subscribe(String, String)} methods. The first
 * set allows clients to connect to {@link RemoteEvents} service and subscribe for events using a single topic. The
 * second set allows the connection and subscription to be done in the same server invocation. This allows to decrease
 * the number of the requests invoked to the server. However if more than one topic is specified, then they should have
 * the same filter within the same class of sets. The third set allows clients to connect to {@link RemoteEvents} service
 * and subscribe for events using different filters for different topics in one invocation.
 * <p>
 * {@link RemoteEvents#poll(java.lang.String)} is used to get all events for given subscription id since the last poll.
 * <p>
 * {@link RemoteEvents#longPoll(java.lang.String, int)} is used to wait for incoming events (no matter if not polled
 * before) for given number of seconds. If no new events have been received for the specified period of time an
 * RemoteEventsException is thrown. If in the specified period of time new events have been received the method returns
 * ALL of them.
 * <p>
 * {@link RemoteEvents#unsubscribe(java.lang.String)} closes given subscription and frees all resources.
 * 
 */
@ProviderType
public interface RemoteEvents {

	/**
	 * The event handler priority used for event forwarding.
	 */
	public static final String EVENT_HANDLER_PRIORITY_PROPERTY = "mbs.events.handlerPriority";

	/**
	 * System property name to override the event handler priority. int value is expected.
	 */
	public static final String EVENT_HANDLER_PRIORITY_SYS_PROPERTY = "com.zalnoren.mbs.services.remote.event.handlerPriority";

	/**
	 * The method used for remote clients to connect and subscribe for some events, using a filter and returns id of the
	 * subscription.
	 * 
	 * @param topic
	 *            - the topic to subscribe for.
	 * @param filter
	 *            - the filter to apply on the received events.
	 * @return subscription id, which should be used when {@link RemoteEvents#poll(java.lang.String)} is called for this
	 *         subscription.
	 * @throws RemoteEventsException
	 *             if event registration fails
	 */
	public String subscribe(String topic, String filter) throws RemoteEventsException;

	/**
	 * The method used for remote clients to connect and subscribe for some events, using a filter and returns id of the
	 * subscription.
	 * 
	 * @param topics
	 *            - the topics to subscribe for.
	 * @param filter
	 *            - the filter to apply on the received events.
	 * @return subscription id, which should be used when {@link RemoteEvents#poll(java.lang.String)} is called for this
	 *         subscription.
	 * @throws RemoteEventsException
	 *             if event registration fails
	 */
	public String subscribe(String[] topics, String filter) throws RemoteEventsException;

	/**
	 * The method used for remote clients to connect and subscribe for some events, using the passed filters per topic
	 * and returns id of the subscription.
	 * 
	 * @param subscriptionParams
	 *            - list of topics and their corresponding filters
	 * @return subscription id, which should be used when {@link RemoteEvents#poll(java.lang.String)} is called for this
	 *         subscription.
	 * @throws RemoteEventsException
	 *             if event registration fails
	 */
	public String subscribe(SubscriptionParams[] subscriptionParams) throws RemoteEventsException;

	/**
	 * Method used to get all the received events so far, after last poll, for given subscription id.
	 * 
	 * @param subscriptionId
	 *            - id of the subscription to poll for events
	 * @return array with all events received.
	 * @throws RemoteEventsException
	 *             in case polling is already in progress for this subscription id
	 */
	public Object[] poll(String subscriptionId) throws RemoteEventsException;

	/**
	 * Method used to wait for new events for given subscription id and given period of time. ALL events occurred in
	 * this period of time shall be returned.
	 * 
	 * @param subscriptionId
	 *            - id of the subscription to poll for events
	 * @param timeout
	 *            - the time to wait for events.
	 * @return array with all events received in the timeout period.
	 * @throws RemoteEventsException
	 *             in case polling is already in progress for this subscription id or other error event
	 */
	public Object[] longPoll(String subscriptionId, int timeout) throws RemoteEventsException;

	/**
	 * Unsubscription method for some event subscription, given by the subscriptionId.
	 * 
	 * @param subscriptionId
	 *            - id of the subscription to remove.
	 */
	public void unsubscribe(String subscriptionId);

}

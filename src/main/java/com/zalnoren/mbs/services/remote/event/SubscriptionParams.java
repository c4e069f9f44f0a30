package com.zalnoren.mbs.services.remote.event;

/**
 * A topic to subscribe for and the filter to apply on its events.
 */
public class SubscriptionParams {

	private String topic;
	private String filter;

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}
}

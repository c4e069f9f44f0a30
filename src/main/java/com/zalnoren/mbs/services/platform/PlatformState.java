package com.zalnoren.mbs.services.platform;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The state of the platform; remote calls are refused while it is not 100 (running).
 */
@ConsumerType
public interface PlatformState {

	/**
	 * @return the platform's current state code
	 */
	int getPlatformState();
}

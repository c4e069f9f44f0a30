package com.zalnoren.mbs.services.remote;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Internal. Parent of the transport-specific remote service constants.
 */
@ProviderType
public interface RemoteServiceConstants {
}

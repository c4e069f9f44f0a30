/**
 * Gives the authenticator package the OSGi semantic version that importing bundles' version ranges
 * are matched against.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.remote.secure;

import org.osgi.annotation.versioning.Version;

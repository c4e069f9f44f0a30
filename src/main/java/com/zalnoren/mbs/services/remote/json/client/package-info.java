/**
 * Declares the package's exported version for OSGi semantic versioning.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.remote.json.client;

import org.osgi.annotation.versioning.Version;

/**
 * Exports the remote DMT package at version 1.0.1 for OSGi semantic versioning.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.remote.dmt;

import org.osgi.annotation.versioning.Version;

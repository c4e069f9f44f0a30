/**
 * Exports the remote events API package at version 1.1.1 for semantic versioning.
 */
@Version("1.1.1")
package com.zalnoren.mbs.services.remote.event;

import org.osgi.annotation.versioning.Version;

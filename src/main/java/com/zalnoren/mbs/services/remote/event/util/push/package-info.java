/**
 * Exports the event push util package at version 1.0.1 for versioning.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.remote.event.util.push;

import org.osgi.annotation.versioning.Version;

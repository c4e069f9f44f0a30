/**
 * Exports the event util package at version 2.0.2 for semantic versioning.
 */
@Version("2.0.2")
package com.zalnoren.mbs.services.remote.event.util;

import org.osgi.annotation.versioning.Version;

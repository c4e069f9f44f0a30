/**
 * Exports the remote JSON package at version 1.9.1 for semantic versioning.
 */
@Version("1.9.1")
package com.zalnoren.mbs.services.remote.json;

import org.osgi.annotation.versioning.Version;

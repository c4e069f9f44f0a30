package com.zalnoren.mbs.services.remote.dmt;

/**
 * The properties of a node. Its content is defined by the {@link Dmt} provider.
 */
public class NodeInfo {
}

package com.zalnoren.mbs.services.remote.dmt;

/**
 * The meta data of a node. Its content is defined by the {@link Dmt} provider.
 */
public class MetaNode {
}

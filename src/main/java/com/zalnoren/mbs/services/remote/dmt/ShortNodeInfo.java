package com.zalnoren.mbs.services.remote.dmt;

/**
 * The name and kind of a node. Its content is defined by the {@link Dmt} provider.
 */
public class ShortNodeInfo {
}

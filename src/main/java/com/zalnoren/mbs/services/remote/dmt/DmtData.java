package com.zalnoren.mbs.services.remote.dmt;

/**
 * The data of a leaf node. Its content is defined by the {@link Dmt} provider.
 */
public class DmtData {
}

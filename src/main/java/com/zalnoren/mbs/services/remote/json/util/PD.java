package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;

import org.osgi.framework.BundleContext;

/**
 * Reads {@link MessageHandler#MAX_LOG_PROP} from the bundle context given as first argument and returns it as an
 * Integer; it throws when the property is unset or not a number.
 */
class PD implements PrivilegedDispatcher {

    public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
        return Integer.valueOf(PropertyUtils.getProperty((BundleContext) arg1, MessageHandler.MAX_LOG_PROP, null));
    }
}

package com.bea.core.servicehelper.internal;

import com.bea.core.servicehelper.ServiceHelperHandle;

/**
 * The base of the handles that ServiceHelperService returns.
 */
public abstract class AbstractServiceHelperHandle
  implements ServiceHelperHandle
{
}

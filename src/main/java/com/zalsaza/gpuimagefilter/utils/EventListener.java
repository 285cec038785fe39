/*
 * Abstract callback whose onEvent receives eid, a nullable Integer pid, a result object and a
 * FilterParam.
 */
package com.zalsaza.gpuimagefilter.utils;

import com.zalsaza.gpuimagefilter.param.FilterParam;

public abstract class EventListener {

    public abstract void onEvent(int eid, Integer pid, Object result, FilterParam filterParam);

}

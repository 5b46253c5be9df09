package com.lanrevan.core.pay.bag;

import com.lanrevan.common.error.ServiceException;

import org.json.JSONObject;

/**
 * The values of one pay server answer, looked up by key.
 */
public class RecListBag {
    private final JSONObject values;

    public RecListBag(JSONObject values) {
        this.values = values;
    }

    /**
     * Returns the value under key; a missing or null value throws ServiceException.
     */
    public Object getObject(String key) throws ServiceException {
        if (values.isNull(key)) {
            throw new ServiceException("missing " + key);
        }
        return values.opt(key);
    }
}

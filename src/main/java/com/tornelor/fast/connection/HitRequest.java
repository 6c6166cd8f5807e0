package com.tornelor.fast.connection;

import com.tornelor.fast.listener.ResponseListener;

/**
 * One request for ConnectionSender: either params, keys and values alternating, sent form-encoded,
 * or body, sent as JSON.
 */
public class HitRequest {
    public String[] params;
    /**
     * When not null, body is sent and params is ignored.
     */
    public String body;
    /**
     * Must be set; ConnectionSender calls it unchecked.
     */
    public ResponseListener listener;
}

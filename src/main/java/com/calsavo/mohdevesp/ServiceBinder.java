/*
 * ServiceBinder holds a fixed reference to one service. A client in the same process that receives
 * it can cast it and call getService to reach that service directly.
 */
package com.calsavo.mohdevesp;

import android.app.Service;
import android.os.Binder;

/**
 * Binder made with a service, that hands the service back to a client bound in the same process.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

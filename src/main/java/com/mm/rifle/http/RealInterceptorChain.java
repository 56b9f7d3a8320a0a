/*
 * Walks an interceptor array: the chain at index i is handed to interceptor i, and proceed hands a
 * chain for i + 1, carrying the possibly replaced request, to interceptor i + 1. Each proceed call
 * creates a new chain, so existing chain objects are never changed.
 */
package com.mm.rifle.http;

public class RealInterceptorChain implements Interceptor.Chain {

    private int index;
    private Interceptor[] interceptors;
    private Request request;

    public RealInterceptorChain(int index, Interceptor[] interceptors, Request request) {
        this.index = index;
        this.interceptors = interceptors;
        this.request = request;
    }

    @Override
    public Request request() {
        return request;
    }

    @Override
    public Response proceed(Request request) {
        //call the next interceptor in the chain
        if (index >= interceptors.length) {
            throw new RuntimeException("error interceptors length");
        }
        RealInterceptorChain next = new RealInterceptorChain(index + 1, interceptors, request);
        Interceptor interceptor = interceptors[index + 1];
        return interceptor.intercept(next);
    }
}

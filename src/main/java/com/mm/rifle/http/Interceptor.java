package com.mm.rifle.http;

/**
 * An implementation calls chain.proceed to hand a possibly changed request on, or returns a
 * Response itself.
 */
public interface Interceptor {

    Response intercept(Chain chain);

    interface Chain {
        /**
         * Returns the request currently being executed.
         */
        Request request();

        Response proceed(Request request);
    }

}

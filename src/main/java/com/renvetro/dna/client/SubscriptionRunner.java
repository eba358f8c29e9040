package com.renvetro.dna.client;

/**
 * Controls one live subscription. After addFilter or removeFilter changes the filter set,
 * updateFilter applies it. stop must end the subscription.
 */
public interface SubscriptionRunner {


    /**
     * Stop (terminate!) this Runnable, must cause subscription to be terminated.
     */
    void stop();


    /**
     * Called whenever filter is modified, after any filter-removal/addition has efectively
     * removed a filter.
     */
    void updateFilter();


    /**
     * Make this subscription as filtering by given param - for exact route, see concrete implementation.
     *
     * @param param Filter value to use (especially important for KDB+).
     */
    void addFilter(Object param);


    /**
     * Make this subscription no longer filtering by given param - for exact route, see concrete implementation.
     *
     * @param param Filter value to remove (especially important for KDB+).
     */
    void removeFilter(Object param);
}

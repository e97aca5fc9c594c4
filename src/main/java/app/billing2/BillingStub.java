/*
 * Declares an empty class; SkuListCallback only checks whether a screen returns one.
 */
package app.billing2;

public class BillingStub {}

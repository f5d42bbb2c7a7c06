/*
 * Declares a final class that implements s1.a_2 with an empty body.
 */
package com.priletro.app;

public final class NoopCallback implements s1.a_2 {}

/*
 * Empty abstract class with no members; it cannot be instantiated itself.
 */
package com.priletro.app;

public abstract class BaseStub {

}

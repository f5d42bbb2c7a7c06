/*
 * Empty abstract class with no members, so it cannot be instantiated.
 */
package com.priletro.app;

public abstract class AbstractMarker {

}

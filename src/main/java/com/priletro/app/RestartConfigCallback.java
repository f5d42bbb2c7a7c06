/*
 * Receives the fresh ICE server configuration that NativeCalls.fetchRestartConfig fetched for an
 * ICE restart; it runs on the worker thread that fetched it.
 */
package com.priletro.app;

import org.json.JSONObject;

interface RestartConfigCallback { void accept(JSONObject config); }

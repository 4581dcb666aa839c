// Stand-in for the Baidu location SDK's LocServiceMode: how the SDK answers a location request.
// Immediat asks for a fresh answer, the only mode the app uses.
package com.baidu.location;

public enum LocServiceMode {
	Immediat
}

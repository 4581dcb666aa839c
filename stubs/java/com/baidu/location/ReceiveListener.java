// Stand-in for the Baidu location SDK's ReceiveListener: handed the JSON text of each location
// reply, or null when no position could be found.
package com.baidu.location;

public interface ReceiveListener {

	void onReceive(String str);
}

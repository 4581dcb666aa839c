// Stand-in for the Baidu location SDK's LocationChangedListener: told when the located position
// has changed.
package com.baidu.location;

public interface LocationChangedListener {

	void onLocationChanged();
}

// Stand-in for the crash-reporting kit App hands to Fabric (the service can't be had here); Fabric logs it.
package com.a.a;

import io.fabric.sdk.android.Kit;

public class a_2 extends Kit {
}

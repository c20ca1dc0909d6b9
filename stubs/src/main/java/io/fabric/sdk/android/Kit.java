// Stand-in for Fabric's kit (crash reporting can't be had here): a part handed to Fabric.
package io.fabric.sdk.android;

public abstract class Kit {
}

// Stand-in for Fabric's kit type, which no registry here serves: what Fabric.with is started with.
package io.fabric.sdk.android;

public abstract class Kit {
}

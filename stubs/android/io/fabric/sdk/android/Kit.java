// Stand-in for Fabric's Kit (crash-reporting host service, not served here): a service that Fabric
// starts. Nothing is reported anywhere.
package io.fabric.sdk.android;

public abstract class Kit {
}

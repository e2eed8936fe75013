// Stand-in for the ad SDK's ad serving (contract response) entity; no server sends one here.
package com.ixridor.sdk.network.entities;

public class AdServingEntity {
}

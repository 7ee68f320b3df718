/*
 * Stand-in for the MobFox ad SDK (com.adsdk.sdk): a loaded ad (the stand-in loads none).
 */
package com.adsdk.sdk;

public class Ad {
}

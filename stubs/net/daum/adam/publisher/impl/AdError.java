// Stand-in for Daum AdAM (not servable here): why an ad did not load.
package net.daum.adam.publisher.impl;

public enum AdError {
    AD_DOWNLOAD_ERROR_HTTPFAILED
}

// Stand-in for the Cauly ad SDK (not servable here): the settings of an ad view.
package com.fsn.cauly;

public class CaulyAdInfo {
    final String appCode;
    final String effect;

    CaulyAdInfo(String appCode, String effect) {
        this.appCode = appCode;
        this.effect = effect;
    }
}

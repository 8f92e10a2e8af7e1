// Stand-in for the Vungle SDK: the outcome of init.
package com.vungle.publisher;

public interface VungleInitListener {
    void onSuccess();

    void onFailure(Throwable throwable);
}

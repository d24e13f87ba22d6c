// Stand-in for the "bubbles" library's OnInitializedCallback: told when the BubblesManager is ready.
package com.txusballesteros.bubbles;

public interface OnInitializedCallback {
    void onInitialized();
}

/*
 * Callback that hands a search query and current account identifier onward.
 */
package com.miderio.debtplanner.interfaces;

public interface OnSearchReceived {
    void setUpAdapter(String querySearch, long currentAccount);
}

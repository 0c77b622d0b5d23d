/*
 * Fragment base whose back press always pops it and reports the event consumed.
 */
package com.zalbevia.ryc.base;

public class BaseBackFragment extends BaseFragment {

    @Override
    public boolean onBackPressedSupport() {
        pop();
        return true;
    }
}

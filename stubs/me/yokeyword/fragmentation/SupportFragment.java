/*
 * Stand-in for me.yokeyword.fragmentation's SupportFragment (the library is not served by any registry).
 * Only the members the app calls, done with real support-library fragment transactions: start adds a page
 * over this one in the same container and on the back stack, pop takes it off again.
 */
package me.yokeyword.fragmentation;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SupportFragment extends Fragment {

    protected SupportActivity _mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mActivity = (SupportActivity) getActivity();
    }

    /** Shows toFragment over this one, in this fragment's container, with a back stack entry. */
    public void start(SupportFragment toFragment) {
        String tag = toFragment.getClass().getName();
        getFragmentManager().beginTransaction()
                .hide(this)
                .add(getId(), toFragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /** Takes the top page off this fragment's stack. */
    public void pop() {
        getFragmentManager().popBackStack();
    }

    /**
     * Pops every page above the fragment of class targetClass (that one too when includeTarget), then
     * starts toFragment from the fragment left on top.
     */
    public void startWithPopTo(SupportFragment toFragment, Class<?> targetClass, boolean includeTarget) {
        FragmentManager manager = getFragmentManager();
        String name = targetClass.getName();
        int entries = manager.getBackStackEntryCount();
        int target = -1;
        for (int i = entries - 1; i >= 0 && target < 0; i--) {
            if (name.equals(manager.getBackStackEntryAt(i).getName())) {
                target = i;
            }
        }
        int popFrom = target < 0 ? 0 : (includeTarget ? target : target + 1);
        if (popFrom < entries) {
            manager.popBackStackImmediate(manager.getBackStackEntryAt(popFrom).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        SupportFragment top = SupportActivity.topFragment(manager);
        (top != null ? top : this).start(toFragment);
    }

    /** Adds all fragments to the child container, showing only the one at showPosition. */
    public void loadMultipleRootFragment(int containerId, int showPosition, SupportFragment... toFragments) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < toFragments.length; i++) {
            SupportFragment fragment = toFragments[i];
            transaction.add(containerId, fragment, fragment.getClass().getName());
            if (i != showPosition) {
                transaction.hide(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    public void showHideFragment(SupportFragment showFragment, SupportFragment hideFragment) {
        if (showFragment == hideFragment) {
            return;
        }
        showFragment.getFragmentManager().beginTransaction()
                .show(showFragment)
                .hide(hideFragment)
                .commitAllowingStateLoss();
    }

    @SuppressWarnings("unchecked")
    public <T extends SupportFragment> T findFragment(Class<T> fragmentClass) {
        return (T) getFragmentManager().findFragmentByTag(fragmentClass.getName());
    }

    @SuppressWarnings("unchecked")
    public <T extends SupportFragment> T findChildFragment(Class<T> fragmentClass) {
        return (T) getChildFragmentManager().findFragmentByTag(fragmentClass.getName());
    }

    public void hideSoftInput() {
        View view = getView();
        if (view != null && _mActivity != null) {
            InputMethodManager manager = (InputMethodManager) _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** A shown child page handles back first; returns true when back was handled. */
    boolean dispatchBackPressed() {
        SupportFragment child = isAdded() ? SupportActivity.topFragment(getChildFragmentManager()) : null;
        return (child != null && child.dispatchBackPressed()) || onBackPressedSupport();
    }

    public boolean onBackPressedSupport() {
        return false;
    }
}

/*
 * Hosts a two-tab recharge screen whose tabs switch between a cash child fragment and a
 * recharge-card child fragment in one container. mFragments holds the children in tab order.
 * initView either creates and loads both children or picks up the ones that already exist. The tab
 * listener shows the chosen child and hides the other, and it is detached in onDestroyView.
 */
package com.zalbevia.ryc.ui.me;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseBackFragment;
import com.zalbevia.ryc.base.BaseFragment;
import com.zalbevia.ryc.ui.me.pay.CashFragment;
import com.zalbevia.ryc.ui.me.pay.RechargeCardFragment;

import java.util.ArrayList;
import java.util.List;

public class PayGoFragment extends BaseBackFragment {
    /**
     * Rebuilt on every initView call and read by tab position, so index 0 must be the cash child
     * and index 1 the recharge-card child.
     */
    private List<BaseFragment> mFragments;
    /**
     * CASH_TAB and RECHARGE_CARD_TAB are both tab positions and indexes into mFragments. The order
     * of titles must match them.
     */
    private final int CASH_TAB = 0;// 现金
    private final int RECHARGE_CARD_TAB = 1;// 充值卡
    private String[] titles = new String[]{"现金", "充值卡"};

    public static PayGoFragment newInstance() {
        Bundle args = new Bundle();
        PayGoFragment fragment = new PayGoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me_pay_go, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {

        initToolbarLeftBack("充值中心", view.findViewById(R.id.toolbar));

        // A non-null result means the children already exist, as when the view is recreated, so
        // they are reused and nothing new is loaded.
        CashFragment cashFragment = findChildFragment(CashFragment.class);
        RechargeCardFragment rechargeCardFragment;
        mFragments = new ArrayList<>();
        // On first creation both children are loaded and CASH_TAB is shown. When the children
        // already exist, they are reused instead of being added again.
        if (cashFragment == null) {
            mFragments.add(CashFragment.newInstance());
            mFragments.add(RechargeCardFragment.newInstance());

            rechargeCardFragment = (RechargeCardFragment) mFragments.get(RECHARGE_CARD_TAB);

            // Adds both children to f_pay_go_container in one step and shows the one at CASH_TAB,
            // leaving the other hidden.
            loadMultipleRootFragment(R.id.f_pay_go_container, CASH_TAB, mFragments.get(CASH_TAB), rechargeCardFragment);
        } else {
            mFragments.add(cashFragment);
            rechargeCardFragment = findChildFragment(RechargeCardFragment.class);
            mFragments.add(rechargeCardFragment);
        }

        mTabLayout = view.findViewById(R.id.f_pay_go_tablayout);
        // Tabs are added before the listener is attached, so adding them does not call
        // showHideFragment.
        for (String title : titles) {
            TabLayout.Tab tab = mTabLayout.newTab().setText(title);
            mTabLayout.addTab(tab);
        }

        onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int i = tab.getPosition();
                switch (i) {
                    case CASH_TAB:
                        // Each case shows the tapped child and hides the other one by its fixed
                        // index.
                        showHideFragment(mFragments.get(i), mFragments.get(RECHARGE_CARD_TAB));
                        break;
                    case RECHARGE_CARD_TAB:
                        showHideFragment(mFragments.get(i), mFragments.get(CASH_TAB));
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        mTabLayout.addOnTabSelectedListener(onTabSelectedListener);
    }

    private TabLayout.OnTabSelectedListener onTabSelectedListener;
    private TabLayout mTabLayout;

    @Override
    public void onDestroyView() {
        // Removes the listener added in initView before the view goes away, since the next
        // initView attaches a new one.
        mTabLayout.removeOnTabSelectedListener(onTabSelectedListener);
        super.onDestroyView();
    }
}

/*
 * Hosts the four bottom-tab screens of the main page and switches among them, keeping every tab
 * except recharge closed to visitors who have no login token. onActivityCreated either creates the
 * four child fragments and loads them into the container, or finds the restored ones again. Either
 * way, fragmentList ends up in tab order. The BottomLayout listener then indexes that list to show
 * one fragment and hide another. While the view exists, the fragment listens for
 * DropdownMessageEvent and shows the gray layer while a dropdown reports itself expanded.
 */
package com.zalbevia.ryc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.LoginActivity;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseFragment;
import com.zalbevia.ryc.event.DropdownMessageEvent;
import com.zalbevia.ryc.ui.me.MeFragment;
import com.zalbevia.ryc.ui.park.ParkFragment;
import com.zalbevia.ryc.ui.recharge.RechargeFragment;
import com.zalbevia.ryc.ui.serve.ServeFragment;
import com.zalbevia.ryc.utils.StringUtils;
import com.zalbevia.ryc.widget.BottomLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主界面
 */
public class HomeFragment extends BaseFragment {
    private View grayLayout;

    /**
     * Built in onActivityCreated rather than with the view. The tab listener indexes it by
     * BottomLayout position, so its order must stay recharge, park, serve, me.
     */
    private List<BaseFragment> fragmentList;
    private BottomLayout bottomLayout;
    /**
     * Indices into fragmentList, which must match the order the tabs are added in
     * onActivityCreated and the BottomLayout positions. RECHARGE_TAB is the tab shown first.
     */
    private final int RECHARGE_TAB = 0;
    private final int PARK_TAB = 1;
    private final int SERVE_TAB = 2;
    private final int ME_TAB = 3;

    public static HomeFragment newInstance() {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 下拉监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DropdownMessageEvent messageEvent) {
        boolean expanded = messageEvent.isExpanded();
        grayLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Registering here and unregistering in onDestroyView ties the subscription to the view's
        // lifetime. grayLayout therefore exists whenever an event arrives, and a recreated view
        // registers again only after the old registration is gone.
        EventBus.getDefault().register(this);
        initView(view);
        return view;
    }

    private void initView(View view) {
        grayLayout = view.findViewById(R.id.f_home_gray_layout);
        bottomLayout = view.findViewById(R.id.f_home_bottomLayout);
        bottomLayout.setOnItemClickListener(new BottomLayout.OnItemClickListener() {
            @Override
            public boolean onItemClick(int position, int oldPosition) {
                // Only the recharge tab is open without a login token. Any other tab opens login
                // with SYNC_LOGIN true, which LoginFragment reads as "finish without opening a new
                // HomeActivity".
                if (position != RECHARGE_TAB && StringUtils.isEmpty(App.getLoginToken())) {
                    Intent intent = new Intent(App.getContext(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(App.SYNC_LOGIN, true);
                    startActivity(intent);
                    //返回原来的页面
                    showHideFragment(fragmentList.get(RECHARGE_TAB), fragmentList.get(position));
                    // The listener reports false in this branch and true in the other, and
                    // BottomLayout receives that result after the fragments have already been
                    // switched here.
                    return false;
                } else {
                    // Shows the fragment at the clicked position and hides the one at oldPosition,
                    // both looked up in fragmentList by index.
                    showHideFragment(fragmentList.get(position), fragmentList.get(oldPosition));
                    return true;
                }
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An existing RechargeFragment among the children separates a restore from a fresh start,
        // and only the fresh path creates and loads new children.
        BaseFragment rechargeFragment = findChildFragment(RechargeFragment.class);
        fragmentList = new ArrayList<>();
        if (rechargeFragment == null) {
            fragmentList.add(RechargeFragment.newInstance());
            fragmentList.add(ParkFragment.newInstance());
            fragmentList.add(ServeFragment.newInstance());
            fragmentList.add(MeFragment.newInstance());
            loadMultipleRootFragment(R.id.f_home_container, RECHARGE_TAB, fragmentList.get(RECHARGE_TAB), fragmentList.get(PARK_TAB), fragmentList.get(SERVE_TAB), fragmentList.get(ME_TAB));
        } else {
            // 这里库已经做了Fragment恢复,所有不需要额外的处理了, 不会出现重叠问题
            fragmentList.add(findChildFragment(RechargeFragment.class));
            fragmentList.add(findChildFragment(ParkFragment.class));
            fragmentList.add(findChildFragment(ServeFragment.class));
            fragmentList.add(findChildFragment(MeFragment.class));
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }


}

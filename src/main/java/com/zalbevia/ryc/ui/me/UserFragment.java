/*
 * Runs the account screen. It loads account info, shows the name and a masked phone, and keeps the
 * full phone and carModelId for the password and car screens. The fragment registers with EventBus
 * when its view is created and unregisters when the view is destroyed. While registered, a
 * "refreshUserFragment" event reloads the info. Logging out goes through a confirm dialog: OK
 * calls logOut. When the server call succeeds, logOut clears the stored token and password and
 * replaces this activity with LoginActivity.
 */
package com.zalbevia.ryc.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.LoginActivity;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseBackFragment;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.ValueUtils;
import com.zalbevia.ryc.widget.WarnDialogFragment;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 我的账户
 */
public class UserFragment extends BaseBackFragment implements View.OnClickListener {

    public static UserFragment newInstance() {
        Bundle args = new Bundle();
        UserFragment fragment = new UserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me_user, container, false);
        // EventBus throws if a subscriber registers twice. Pairing this call with the unregister
        // in onDestroyView lets the view be recreated without error.
        EventBus.getDefault().register(this);
        initView(view);
        load();
        return view;
    }

    private void initView(View view) {
        initToolbarLeftBack("我的账户", view.findViewById(R.id.toolbar));
        ivHeadPortait = view.findViewById(R.id.f_user_head_portrait_iv);
        view.findViewById(R.id.f_user_head_portrait_layout).setOnClickListener(this);
        tvName = view.findViewById(R.id.f_user_name_tv);
        view.findViewById(R.id.f_user_name_layout).setOnClickListener(this);
        tvPhone = view.findViewById(R.id.f_user_phone_tv);
        view.findViewById(R.id.f_user_phone_layout).setOnClickListener(this);
        view.findViewById(R.id.f_user_password_layout).setOnClickListener(this);
        view.findViewById(R.id.f_user_my_car_layout).setOnClickListener(this);
        view.findViewById(R.id.f_user_log_out_layout).setOnClickListener(this);
        dialogFragment = new WarnDialogFragment();
        // Cancel only closes the dialog.
        WarnDialogFragment.WarnClickListener cancelListener = new WarnDialogFragment.WarnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
            }
        };
        // OK starts the logout request and dismisses the dialog at once; it does not wait for the
        // response.
        WarnDialogFragment.WarnClickListener okListener = new WarnDialogFragment.WarnClickListener() {
            @Override
            public void onClick(View v) {
                logOut();
                dialogFragment.dismiss();
            }
        };
        dialogFragment.initDialog(cancelListener, okListener, getString(R.string.tv_ts), getString(R.string.tv_qd), getString(R.string.tv_qx), getString(R.string.tv_nqrytcdlm));
    }

    private ImageView ivHeadPortait;
    private TextView tvName;
    private TextView tvPhone;
    private WarnDialogFragment dialogFragment;
    /**
     * phone and carModelId are filled by load. A tap before the response arrives passes null and 0
     * to the next screen.
     */
    private String phone;
    private int carModelId;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_user_head_portrait_layout:
                break;
            case R.id.f_user_name_layout:
                break;
            case R.id.f_user_phone_layout:
                break;
            case R.id.f_user_password_layout:
                // Passes the full phone number, not the masked text shown on screen.
                start(PasswordChangeFragment.newInstance(phone));
                break;
            case R.id.f_user_my_car_layout:
                start(MyCarFragment.newInstance(carModelId));
                break;
            case R.id.f_user_log_out_layout:
                // Logout does not happen on this tap; it only shows the confirm dialog, and logOut
                // runs from its OK button.
                dialogFragment.show(getFragmentManager(), "logout");
                break;
        }
    }

    private void load() {
        RemoteHelper.getAccountInfo().enqueue(new RYCallback() {
            @Override
            public void onSucce(Object value) {
                Map<String, Object> map = ValueUtils.getValue(value, new HashMap<String, Object>());
                tvName.setText(ValueUtils.getString(map.get("name")));
                phone = ValueUtils.getString(map.get("phone"));
                carModelId = ValueUtils.getInt(map.get("carModelId"));
                // Numbers longer than 7 characters have indices 3 to 7 replaced by '*'. For
                // example, "12345678901" becomes "123*****901" and "12345678" becomes "123*****".
                // Null, empty or shorter values are shown unchanged.
                String hidePhone = phone;
                if (!TextUtils.isEmpty(phone) && phone.length() > 7) {
                    StringBuilder builder = new StringBuilder();
                    char[] chars = phone.toCharArray();
                    for (int i = 0; i < phone.length(); i++) {
                        char aChar = chars[i];
                        if (i >= 3 && i <= 7) {
                            builder.append('*');
                        } else {
                            builder.append(aChar);
                        }
                    }
                    hidePhone = builder.toString();
                }
                tvPhone.setText(hidePhone);
            }
        });
    }

    private void logOut() {
        RemoteHelper.create().logout().enqueue(new RYCallback() {
            @Override
            public void onSucce(Object value) {
                // Clears the stored token and password before opening LoginActivity. The finish
                // call keeps Back from returning to this logged-out screen.
                App.setLoginToken("");
                App.setLoginUserPassword("");
                Intent intent = new Intent(_mActivity, LoginActivity.class);
                startActivity(intent);
                _mActivity.finish();
            }
        });
    }

    /**
     * The MAIN thread mode makes this handler run on the UI thread. Any other refresh name is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent event) {
        if ("refreshUserFragment".equals(event.getRefreshName())) {
            load();
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters before super so that no events reach this fragment after its views are gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}

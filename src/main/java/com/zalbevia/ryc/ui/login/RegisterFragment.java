/*
 * Collects new-account details, runs the SMS-code countdown and lets the user pick a car model
 * from a two-level brand and model popup before sending the registration. onCreateView wires the
 * fields, builds the popup, then loads brands; this order matters because the load callback fills
 * rootData and rootAdapter made by initPopBtn. Tapping a brand fetches its models into the second
 * list, and tapping a model sets carModelId and the car field. The send-code tap starts a
 * one-second timer whose task messages TimeHandler to update the button. A successful submit
 * stores the phone as login name, posts goLogin and pops back.
 */
package com.zalbevia.ryc.ui.login;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.R;
import com.zalbevia.ryc.RulesExplainActivity;
import com.zalbevia.ryc.adapter.InfoBaseAdapter;
import com.zalbevia.ryc.base.BaseFragment;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.ScreenUtils;
import com.zalbevia.ryc.utils.StringUtils;
import com.zalbevia.ryc.utils.ValueUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvSendCode;
    private EditText etName;
    private EditText etIdc;
    private EditText etPhone;
    private EditText etCode;
    private EditText etPassword1;
    private EditText etPassword2;
    private EditText etCarId;
    /**
     * Countdown task, created anew by each sendCode call and handed to stopTask when the countdown
     * ends.
     */
    private MyTimerTask task;
    /**
     * Seconds left on the countdown. The timer task lowers it, and TimeHandler sets it back to 60
     * at the end, so each countdown starts from 60.
     */
    private double count = 60;
    /**
     * True from sendCode until the countdown ends or the code request fails. It blocks a second
     * send, and clearing it makes the next tick stop the timer.
     */
    private boolean timerRunning;
    //本地缓存
    private ArrayList<Map<String, Object>> rootData;
    private InfoBaseAdapter rootAdapter;
    private ArrayList<Map<String, Object>> subData;
    private InfoBaseAdapter subAdapter;
    private PopupWindow mPopupWindow;
    private ListView subListView;
    /**
     * Built with no Looper argument, so it uses the Looper of the thread that constructs the
     * fragment. The timer task reaches the views only through its messages.
     */
    private final TimeHandler handler = new TimeHandler(this);


    /**
     * Brand name from the last tapped brand, kept so the car field's label can be built when a
     * model is picked.
     */
    private String brandsName;
    private Integer carModelId;

    public static RegisterFragment newInstance() {
        Bundle args = new Bundle();
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public RegisterFragment() {
        // carModelId starts at -1, which stands for no model chosen, so the submit check fails
        // until a model is tapped in the second list.
        carModelId = -1;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_register, container, false);
        initView(view);
        //获取屏幕大小
        initPopBtn(ScreenUtils.getScreenWidth(getContext()), ScreenUtils.getScreenHeight(getContext()));
        //加载数据
        load();
        return view;
    }

    private void load() {
        RemoteHelper.create().getBrands().enqueue(new RYCallback() {
            @Override
            public void onSucce(Object data) {
                List<Map<String, Object>> list = ValueUtils.getValue(data, new ArrayList<Map<String, Object>>());
                // The contents of rootData are replaced, not the list object, so the adapter keeps
                // pointing at the same list it was built with.
                rootData.clear();
                rootData.addAll(list);
                rootAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initView(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        initToolbarLeftBack("注册", toolbar);

        etName = view.findViewById(R.id.f_register_name_et);
        etIdc = view.findViewById(R.id.f_register_idc_et);
        etPhone = view.findViewById(R.id.f_register_phone_et);
        etCode = view.findViewById(R.id.f_register_code_et);
        tvSendCode = view.findViewById(R.id.f_register_send_code_tv);
        tvSendCode.setOnClickListener(this);
        etPassword1 = view.findViewById(R.id.f_register_password_et1);
        etPassword2 = view.findViewById(R.id.f_register_password_et2);
        view.findViewById(R.id.f_register_submit_btn).setOnClickListener(this);

        // The car field takes no focus and shows no cursor, so it cannot be typed in. A tap goes
        // to onClick, which opens the popup under it.
        etCarId = view.findViewById(R.id.f_login_register_car_id_showPopBtn);
        etCarId.setOnClickListener(this);
        etCarId.setCursorVisible(false);
        etCarId.setFocusable(false);
        etCarId.setFocusableInTouchMode(false);

        view.findViewById(R.id.f_login_register_rules_tv).setOnClickListener(this);
    }

    private void initPopBtn(int screenWidth, int screenHeight) {
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_popupwindow_layout2, null, false);
        ListView rootListView = contentView.findViewById(R.id.root_listview);

        subListView = contentView.findViewById(R.id.sub_listview);
        //初始化第一个listView
        rootData = new ArrayList<>();
        rootAdapter = new InfoBaseAdapter(rootData, getContext(), R.layout.item_my_car) {
            @Override
            public void setData(ViewHolder holder, Object item) {
                Map<String, Object> map = ValueUtils.getValue(item, new HashMap<String, Object>());
                holder.getTextView(R.id.i_my_car_name_tv).setText(ValueUtils.getString(map.get("brandsName")));
            }
        };
        rootListView.setAdapter(rootAdapter);
        rootListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> map = rootData.get(position);
                // Only the brand name is stored here. The car field and carModelId keep their old
                // values until a model in the second list is tapped.
                int carId = ValueUtils.getInt(map.get("id"));
                brandsName = ValueUtils.getString(map.get("brandsName"));
                //请求次级车辆
                RemoteHelper.create().getModel(carId).enqueue(new RYCallback() {
                    @Override
                    public void onSucce(Object data) {
                        List<Map<String, Object>> list = ValueUtils.getValue(data, new ArrayList<Map<String, Object>>());
                        // Same clear-and-add as for brands, so subAdapter stays bound to subData.
                        // Each brand tap replaces the model list with that brand's models.
                        subData.clear();
                        subData.addAll(list);
                        subAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        //初始化第二个listView
        subData = new ArrayList<>();
        subAdapter = new InfoBaseAdapter(subData, getContext(), R.layout.item_my_car) {
            @Override
            public void setData(ViewHolder holder, Object item) {
                Map<String, Object> map = ValueUtils.getValue(item, new HashMap<String, Object>());
                holder.getTextView(R.id.i_my_car_name_tv).setText(ValueUtils.getString(map.get("modelName")));
            }
        };
        subListView.setAdapter(subAdapter);
        subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> map = subData.get(position);
                // Example: brand "A" with model "B" gives the label "A B", and carModelId takes
                // that model's id.
                carModelId = ValueUtils.getInt(map.get("id"));
                String carName = RegisterFragment.this.brandsName + " " + ValueUtils.getString(map.get("modelName"));
                etCarId.setText(carName);
                //关闭
                mPopupWindow.dismiss();
            }
        });

        // Full screen width and a height that fits the lists. It is focusable, so the popup takes
        // input while shown.
        mPopupWindow = new PopupWindow(contentView, screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // phone is read before the switch because both the send-code branch and the submit branch
        // check it.
        final String phone = etPhone.getText().toString().trim();
        switch (v.getId()) {
            case R.id.f_register_send_code_tv:
                if (StringUtils.isEmpty(phone)) {
                    toastGo("手机号码不能为空", 0);
                    return;
                }

                // A tap during a countdown does nothing, so only one timer and one code request
                // run at a time.
                if (!timerRunning) {
                    sendCode(phone);
                }
                break;
            case R.id.f_register_submit_btn:
                final String name = etName.getText().toString().trim();
                final String idc = etIdc.getText().toString().trim();
                String code = etCode.getText().toString().trim();
                String password1 = etPassword1.getText().toString().trim();
                String password2 = etPassword2.getText().toString().trim();

                if (StringUtils.isEmpty(name)) {
                    toastGo("姓名不能为空", 0);
                    return;
                }

                if (StringUtils.isEmpty(idc)) {
                    toastGo("身份证号码不能空", 0);
                    return;
                }

                if (StringUtils.isEmpty(phone)) {
                    toastGo("手机号码不能为空", 0);
                    return;
                }

                if (StringUtils.isEmpty(code)) {
                    toastGo("验证码不能为空", 0);
                    return;
                }

                if (StringUtils.isEmpty(password1) || StringUtils.isEmpty(password2)) {
                    toastGo("密码不能为空", 0);
                    return;
                }

                if (!password1.equals(password2)) {
                    toastGo("密码不一致", 0);
                    return;
                }

                // Both the label and the id must be set. A value of -1 means no model was picked
                // from the popup.
                if (StringUtils.isEmpty(etCarId.getText().toString().trim()) || -1 == carModelId) {
                    toastGo("请选择车型", 0);
                    return;
                }

                submit(name, idc, phone, code, password1, password2);
                break;
            case R.id.f_login_register_car_id_showPopBtn://选择车型
                mPopupWindow.showAsDropDown(etCarId, 0, 0);
                mPopupWindow.update();
                break;
            case R.id.f_login_register_rules_tv:
                //跳转到规则界面
                Intent intent = new Intent(_mActivity, RulesExplainActivity.class);
                intent.putExtra("name", "注册协议");
                startActivity(intent);
                break;
        }
    }


    private void sendCode(String phone) {
        // Set before the timer starts, so the first tick, which runs with no delay, takes the
        // counting branch.
        timerRunning = true;

        task = new MyTimerTask();
        // Ticks every 1000 ms from now on. The countdown runs alongside the code request rather
        // than waiting for its answer.
        this.startTimer(task, 0, 1000);

        RemoteHelper.create().registerGetVerifyCode(phone).enqueue(new RYCallback() {
            @Override
            public void onSucce(Object data) {
                toastGo("验证码发送成功", 0);
            }

            @Override
            public void onFail(Response<Map<String, Object>> response, Throwable t) {
                // Clearing the flag makes the next tick take the stop branch, which stops the
                // timer and resets the button to its resend state.
                timerRunning = false;
            }
        });
    }


    private void submit(String name, String idc, final String phone, String code, String password1, String password2) {
        RemoteHelper.create().register(phone, idc, password1, password2, code, name, carModelId).enqueue(new RYCallback() {
            @Override
            public void onSucce(Object data) {
                toastGo("注册成功", 1);
                // The token is cleared and the phone stored as user name before the event is
                // posted. The LoginFragment subscriber then reads the new number, while the empty
                // token leaves the user logged out.
                App.setLoginToken("");
                App.setLoginUserName(phone);

                EventBus.getDefault().post(new RefreshMessageEvent("goLogin"));
                //注册成功跳转到登录
                pop();
            }
        });
    }


    /**
     * Runs on the timer's schedule and changes only fields. Every view change goes through handler
     * messages: what=1 for a tick, what=0 for the end.
     */
    class MyTimerTask extends TimerTask {
        public void run() {
            // With count at 60, ticks display 59 down to 0, taking 60 ticks. The 61st tick finds
            // count at 0, stops the timer and sends what=0. Clearing timerRunning ends it early the
            // same way.
            if (count > 0 && timerRunning) {
                count = count - 1;
                handler.sendEmptyMessage(1);
            } else {
                stopTimer();
                stopTask(task);

                timerRunning = false;
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Holds the fragment through a WeakReference, so the handler itself does not keep it
     * reachable. A what=1 message disables the button and shows the remaining seconds, and what=0
     * restores it.
     */
    private static class TimeHandler extends Handler {

        WeakReference<RegisterFragment> fragment;

        TimeHandler(RegisterFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RegisterFragment fragment = this.fragment.get();
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    fragment.tvSendCode.setEnabled(false);
                    String cutTime = ValueUtils.toDecimal(fragment.count, 0) + "秒";
                    fragment.tvSendCode.setText(cutTime);
                    break;
                case 0:
                    fragment.tvSendCode.setText("重新发送");
                    // count is reset here rather than in the timer task, so it is back at 60
                    // before the button is enabled and can be tapped again.
                    fragment.count = 60;
                    fragment.tvSendCode.setEnabled(true);
                    break;
            }
        }
    }
}

/*
 * Form for the charging parking-fee waiver. It takes the plate from the custom plate keyboard,
 * prefilled with the saved plate, plus a user name and password. Submit checks plate, then name,
 * then password, and stops with a toast at the first empty one. It then posts all three through
 * wapApp to an explicit host. The server's message is always toasted, but only returnCode 0 saves
 * the plate and pops the screen. The explain link opens RulesExplainActivity with a title in its
 * "name" extra.
 */
package com.zalbevia.ryc.ui.park;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.RulesExplainActivity;
import com.zalbevia.ryc.base.BaseBackFragment;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.SPUtils;
import com.zalbevia.ryc.utils.StringUtils;
import com.zalbevia.ryc.utils.ValueUtils;
import com.zalbevia.ryc.widget.plateinputer.PlateNumberEditText;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 充电停车减免
 */

public class ParkDiscountsFragment extends BaseBackFragment implements View.OnClickListener {
    private Button btn;
    private EditText etName;
    private EditText etPassword;
    private PlateNumberEditText etLicense;
    /**
     * Plate saved by SPUtils, read in onCreateView before initView uses it for the prefill.
     */
    private String parkNum;

    public static ParkDiscountsFragment newInstance() {
        Bundle args = new Bundle();
        ParkDiscountsFragment fragment = new ParkDiscountsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_park_discounts, container, false);
        parkNum = SPUtils.getParkNum(_mActivity);
        initView(view);
        return view;
    }


    private void initView(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        initToolbarLeftBack("充电停车费减免", toolbar);
        btn = view.findViewById(R.id.f_discounts_submit_btn);
        btn.setOnClickListener(this);
        view.findViewById(R.id.f_discounts_explain_tv).setOnClickListener(this);

        etName = view.findViewById(R.id.f_park_name_et);
        etPassword = view.findViewById(R.id.f_park_password_et);
        etLicense = view.findViewById(R.id.f_park_discounts_license_et);
        final ViewGroup contentView = view.findViewById(R.id.content_area);
        final ViewGroup keyboardView = view.findViewById(R.id.plate_number_keyboard);
        // Connects the plate input to this layout's content area and keyboard container;
        // onDestroyView calls removeFragment on the same input.
        etLicense.setViews(contentView, keyboardView);
        if (!StringUtils.isEmpty(parkNum)) {
            etLicense.setText(parkNum);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_discounts_explain_tv:
                // RulesExplainActivity receives the title under the key "name".
                Intent intent = new Intent(_mActivity, RulesExplainActivity.class);
                intent.putExtra("name", "充电免停优惠说明");
                startActivity(intent);
                break;
            case R.id.f_discounts_submit_btn:
                // The plate is checked first; for example, an empty plate with an empty name shows
                // only the plate toast.
                String license = etLicense.getText().toString().trim();
                if (StringUtils.isEmpty(license)) {
                    toastGo("车牌号不能为空", 0);
                    return;
                }
                String name = etName.getText().toString().trim();
                if (StringUtils.isEmpty(name)) {
                    toastGo("用户名不能为空", 0);
                    return;
                }
                // The password is trimmed too, so leading and trailing spaces are never sent.
                String password = etPassword.getText().toString().trim();
                if (StringUtils.isEmpty(password)) {
                    toastGo("密码不能为空", 0);
                    return;
                }
                discountsSubmit(license, name, password);
                break;
        }
    }

    private void discountsSubmit(final String license, String name, String password) {
        // Blocks a second submit while the call is in flight; both callbacks make the button
        // clickable again.
        btn.setClickable(false);
        // Uses an explicit base URL, while the other park screens here call the no-argument
        // create().
        RemoteHelper.create("https://parking-service.example:10750")
                .wapApp(license, name, password)
                .enqueue(new Callback<Map<String, Object>>() {
                    @Override
                    public void onResponse(@NonNull Call<Map<String, Object>> call, @NonNull Response<Map<String, Object>> response) {
                        btn.setClickable(true);
                        Map<String, Object> body = response.body();
                        if (body != null) {
                            // returnMsg is toasted for success and failure alike, before the code
                            // is checked.
                            toastGo(ValueUtils.getString(body.get("returnMsg")), 1);
                            Double code = ValueUtils.getDouble(body.get("returnCode"));
                            // Only an exact 0.0 counts as success; the saved plate then prefills
                            // both plate screens.
                            if (0.0 == code) {
                                SPUtils.setParkNum(_mActivity, license);
                                pop();
                            }
                        } else {
                            // A null body, which Retrofit also gives for HTTP error replies, shows
                            // a generic failure toast.
                            toastGo("失败", 0);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Map<String, Object>> call, @NonNull Throwable t) {
                        btn.setClickable(true);
                        toastGo("网络连接异常", 0);
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // No TextWatcher is attached on this screen, so only the plate input link is released.
        etLicense.removeFragment();
        super.onDestroyView();
    }
}

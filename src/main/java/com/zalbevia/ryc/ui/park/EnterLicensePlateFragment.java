/*
 * Screen where the user types a plate number on the custom plate keyboard, prefilled with the
 * plate saved by SPUtils. A TextWatcher enables the next button and shows the clear icon only
 * while the text is non-empty. The next button trims the text and asks the parking-info endpoint
 * about it. A status of 0 with data.result of 0 saves the plate back and pushes a
 * PaymentExpenseFragment for it, and every other reply shows the same not-found toast. The isClick
 * flag holds back a second request until the first one answers or fails.
 */
package com.zalbevia.ryc.ui.park;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseBackFragment;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.SPUtils;
import com.zalbevia.ryc.utils.StringUtils;
import com.zalbevia.ryc.utils.ValueUtils;
import com.zalbevia.ryc.widget.plateinputer.PlateNumberEditText;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 输入车牌
 */

public class EnterLicensePlateFragment extends BaseBackFragment implements View.OnClickListener {
    private View btnClear;
    private Button btnNext;
    private PlateNumberEditText editText;
    /**
     * Plate last saved by SPUtils, read in onCreateView and used only to prefill the input.
     */
    private String parkNum;

    public static EnterLicensePlateFragment newInstance() {
        Bundle args = new Bundle();
        EnterLicensePlateFragment fragment = new EnterLicensePlateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_park_enter_license_plate, container, false);
        // Read before initView, because initView prefills the input from it.
        parkNum = SPUtils.getParkNum(_mActivity);
        initView(view);
        return view;
    }


    private void initView(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        initToolbarLeftBack("输入车牌", toolbar);
        btnClear = view.findViewById(R.id.f_plate_btn_clear_iv);
        btnNext = view.findViewById(R.id.f_plate_btn);
        btnNext.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        // INVISIBLE rather than GONE, so the icon keeps its space in the layout when it appears.
        btnClear.setVisibility(View.INVISIBLE);

        editText = view.findViewById(R.id.f_plate_et);
        ViewGroup contentView = view.findViewById(R.id.content_area);
        ViewGroup keyboardView = view.findViewById(R.id.plate_number_keyboard);
        // Gives the plate input the content area and keyboard container from this layout;
        // onDestroyView calls removeFragment on the same input.
        editText.setViews(contentView, keyboardView);
        // Attached before the prefill below, so setText(parkNum) runs onTextChanged and a saved
        // plate enables the next button straight away.
        editText.addTextChangedListener(textWatcher);

        // Starting state matches the watcher's empty-text branch: gray background, gray text, not
        // clickable.
        btnNext.setBackgroundResource(R.mipmap.btn_gray_550x101);
        btnNext.setTextColor(Color.parseColor("#B9B9B9"));
        btnNext.setClickable(false);

        if (!StringUtils.isEmpty(parkNum)) {
            editText.setText(parkNum);
        }
    }

    /**
     * Keeps the clear icon and the next button in step with whether the text is empty; only
     * onTextChanged does any work.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // True only when s has length 0; whitespace-only text counts as non-empty, so " "
            // enables the button but load then receives an empty string after trim.
            if ("".contentEquals(s)) {
                btnClear.setVisibility(View.INVISIBLE);

                btnNext.setBackgroundResource(R.mipmap.btn_gray_550x101);
                btnNext.setTextColor(Color.parseColor("#B9B9B9"));
                btnNext.setClickable(false);
            } else {
                btnClear.setVisibility(View.VISIBLE);

                btnNext.setBackgroundResource(R.mipmap.btn_green_550x101);
                btnNext.setTextColor(Color.parseColor("#FFFFFF"));
                btnNext.setClickable(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_plate_btn:
                // The trimmed text is sent in the query, and on success the same value is saved as
                // the plate.
                load(editText.getText().toString().trim());
                break;
            case R.id.f_plate_btn_clear_iv:
                // Setting "" fires the watcher, which disables next and hides this icon again.
                editText.setText("");
                break;
        }
    }

    private void load(final String car_num) {
        // A tap while a request is in flight is dropped; both callbacks reset isClick so the
        // button works again.
        if (isClick) {
            return;
        }
        isClick = true;
        RemoteHelper.create().getParkingInfo(car_num)
                .enqueue(new Callback<Map<String, Object>>() {
                    @Override
                    public void onResponse(@NonNull Call<Map<String, Object>> call, @NonNull Response<Map<String, Object>> response) {
                        isClick = false;
                        Map<String, Object> body = response.body();
                        if (body != null) {
                            // A missing or unreadable status falls back to -1.0, which takes the
                            // not-found branch.
                            Double res = ValueUtils.getDouble(body.get("status"), -1.0);
                            if (0.0 == res) {
                                // Success needs both status 0.0 and data.result 0; for example,
                                // status 0 with result 1 still shows the not-found toast.
                                Map data = ValueUtils.getValue(body.get("data"), new HashMap());
                                int queryResult = ValueUtils.getInt(data.get("result"));
                                if (queryResult == 0) {
                                    // The saved plate is what prefills this screen and the
                                    // discount form next time.
                                    SPUtils.setParkNum(_mActivity, car_num);
                                    start(PaymentExpenseFragment.newInstance(car_num));
                                } else {
                                    toastGo("该车牌不在停车场或车牌输入不正确", 0);
                                }
                            } else {
                                toastGo("该车牌不在停车场或车牌输入不正确", 0);
                            }
                        } else {
                            // With Retrofit, HTTP error replies also arrive in onResponse with a
                            // null body, so they end here with the not-found toast.
                            toastGo("该车牌不在停车场或车牌输入不正确", 0);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Map<String, Object>> call, @NonNull Throwable t) {
                        isClick = false;
                        // Only transport errors reach onFailure; they get a network-error toast
                        // instead of the not-found one.
                        toastGo("网络连接异常", 0);
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Both links made in initView are undone before super tears the view down.
        editText.removeFragment();
        editText.removeTextChangedListener(textWatcher);
        super.onDestroyView();
    }
}

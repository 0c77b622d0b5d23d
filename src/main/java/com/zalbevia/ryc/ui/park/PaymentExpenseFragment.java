/*
 * Shows what the car with the given licence currently owes for parking and lets the user move on
 * to pay it. onCreateView builds the views, then load() asks the server for the parking info and
 * fills the labels, enables the next button and keeps the fields the payment step needs. Tapping
 * next opens a pay-type dialog, but only once an amount above zero has been loaded. Confirming in
 * the dialog opens the payment details screen with the stored fields. A second link opens this
 * licence's payment history.
 */
package com.zalbevia.ryc.ui.park;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.base.BaseBackFragment;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.ui.HomeFragment;
import com.zalbevia.ryc.utils.ValueUtils;
import com.zalbevia.ryc.widget.PaySelectDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class PaymentExpenseFragment extends BaseBackFragment implements View.OnClickListener {
    private static final String CARLICENSE = "CARLICENSE";

    private TextView tvExpense; // 总共费用
    private TextView tvParkName; // 停车场名
    private TextView tvCarLicense; //车牌号
    private TextView tvStartTime; //开始停车时间
    private TextView tvTimeDuration; //停车时长
    private Button btnNext; //下一步

    /**
     * Created in initView; its confirm handler reads carNum, stationName, inParkTime, parkTime and
     * money, so those must be set by load() before it can be shown.
     */
    private PaySelectDialogFragment dialogFragment;//支付方式选择

    /**
     * These stay null until a successful load() response fills them.
     */
    private String carNum;
    private String inParkTime;//进场时间
    private String stationName;//停车场名
    private String parkTime;//停车时间
    /**
     * Stays 0 until a successful load, and onClick opens the pay dialog only when it is above 0.
     * That means the dialog never opens with the fields above unset.
     */
    private double money;

    private String carLicense = "";

    public static PaymentExpenseFragment newInstance(String carLicense) {

        Bundle args = new Bundle();
        args.putString(CARLICENSE, carLicense);

        PaymentExpenseFragment fragment = new PaymentExpenseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, as when the fragment is not built through newInstance, carLicense
        // keeps its empty default.
        if (getArguments() != null) {
            carLicense = getArguments().getString(CARLICENSE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_park_payment_expense, container, false);
        initView(view);
        // load() must run after initView, because its callback writes into the views and into
        // dialogFragment that initView creates.
        load();
        return view;
    }

    /**
     * 初始化UI
     */
    private void initView(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((TextView)view.findViewById(R.id.title)).setText(R.string.tv_bctcfy);
        toolbar.setNavigationIcon(R.mipmap.btn_white_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _mActivity.onBackPressed();
            }
        });

        btnNext = view.findViewById(R.id.f_payment_btn_next);
        btnNext.setOnClickListener(this);
        btnNext.setBackgroundResource(R.mipmap.btn_gray_550x101);
        btnNext.setTextColor(Color.parseColor("#B9B9B9"));
        // This must follow setOnClickListener, since setting a click listener makes the view
        // clickable again; together with the grey style, the button stays inert until load()
        // enables it.
        btnNext.setClickable(false);

        view.findViewById(R.id.f_payment_tv_history).setOnClickListener(this);

        tvExpense = view.findViewById(R.id.f_payment_tv_expense); // 总共费用
        tvParkName = view.findViewById(R.id.f_payment_park_name_tv); // 停车场名
        tvCarLicense = view.findViewById(R.id.f_payment_car_license_tv); //车牌号
        tvStartTime = view.findViewById(R.id.f_payment_start_time_tv); //开始停车时间
        tvTimeDuration = view.findViewById(R.id.f_payment_time_duration_tv); //停车时长

        dialogFragment = new PaySelectDialogFragment();
        dialogFragment.initConfirmClickListener(new PaySelectDialogFragment.PayClickListener(){
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
                // The pay type is taken from the dialog's own selection at the moment of
                // confirming.
                String payType = dialogFragment.getPayType();
                // The details screen is started while the back stack is popped back to
                // HomeFragment, so going back from it skips this screen.
                startWithPopTo(PaymentExpenseDetailsFragment.newInstance(payType,carNum,stationName,inParkTime,parkTime,money),
                        HomeFragment.class,
                        false);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_payment_btn_next: {
                // 去支付
                if (money > 0) {
                    dialogFragment.show(getFragmentManager(),"payTypeSelect");
                }
            }
            break;
            // The history screen gets the same licence this screen was opened with.
            case R.id.f_payment_tv_history:
                // 停车历史记录
                start(PaymentExpenseHistoryFragment.newInstance(carLicense));
                break;
            default:
                break;
        }
    }

    private void load() {
        // The request is asynchronous. Until onSucce runs, the labels keep their layout text and
        // the button stays disabled.
        RemoteHelper.create().getParkingInfo(carLicense).enqueue(new RYCallback() {
            @Override
            public void onSucce(Object bean) {
                Map<String, Object> bean2Map = ValueUtils.getValue(bean, new HashMap<String, Object>());
                // The "result" entry is read here as an int, and then below as a map; only the
                // case where the int is 0 fills the screen.
                int result_code = ValueUtils.getInt(bean2Map.get("result"));
                if (result_code == 0) {
                    Map<String, Object> result = ValueUtils.getValue(bean2Map.get("result"), new HashMap<String, Object>());

                    // The local string shadows the money field. The field is set further down, so
                    // it is written through PaymentExpenseFragment.this.
                    String money = "¥ " + ValueUtils.toDecimal(result.get("receivableMoney"), 2);
                    tvExpense.setText(money);
                    tvParkName.setText(ValueUtils.getString(result.get("stationName")));
                    tvCarLicense.setText(ValueUtils.getString(result.get("carNum")));
                    tvStartTime.setText(ValueUtils.getString(result.get("inParkTime")));

                    Integer parkTime = ValueUtils.getInt(result.get("parkTime"));
                    // parkTime is in minutes and is split into hours and the remaining minutes.
                    // For example, 135 gives h = 2 and m = 15, shown as hours plus minutes, while
                    // 45 gives h = 0 and only the minutes are shown.
                    int h = parkTime / 60;
                    int m = parkTime % 60;
                    String timeStr = h > 0 ? (ValueUtils.toDecimal(h, 0) + "小时" + ValueUtils.toDecimal(m, 0) + "分") : (ValueUtils.toDecimal(m, 0) + "分");
                    tvTimeDuration.setText(timeStr);

                    // The button is enabled only on this successful path; a failed response leaves
                    // it grey and unclickable.
                    btnNext.setBackgroundResource(R.mipmap.btn_green_550x101);
                    btnNext.setTextColor(Color.parseColor("#FFFFFF"));
                    btnNext.setClickable(true);

                    carNum=ValueUtils.getString(result.get("carNum"));
                    stationName=ValueUtils.getString(result.get("stationName"));
                    inParkTime=ValueUtils.getString(result.get("inParkTime"));
                    // The raw minute count from the response is passed on, not the formatted
                    // duration shown above.
                    PaymentExpenseFragment.this.parkTime=ValueUtils.getString(result.get("parkTime"));
                    // The same two-decimal formatted amount that is displayed is parsed back. The
                    // dialog and the details screen therefore get the rounded figure rather than
                    // the raw value.
                    PaymentExpenseFragment.this.money=ValueUtils.getDouble(ValueUtils.toDecimal(result.get("receivableMoney"), 2));
                    dialogFragment.initMoney(PaymentExpenseFragment.this.money);

                } else {
                    toastGo(ValueUtils.getString(bean2Map.get("returnMsg")),1);
                }
            }
        });
    }
}

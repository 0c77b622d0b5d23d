package com.zalbevia.ryc;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zalbevia.ryc.base.BaseActivity;
import com.zalbevia.ryc.event.CaptureMessageEvent;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.ui.recharge.ScanInputCodeActivity;
import com.zalbevia.ryc.utils.ValueUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

/**
 * 扫码充电：扫充电桩二维码取得桩编号，也可以手动输入编码
 */
public class MyCaptureActivity extends BaseActivity implements BarcodeCallback, View.OnClickListener {
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_capture);
        initStatusBar();
        initToolbarLeftBack("扫码充电", findViewById(R.id.toolbar));

        barcodeView = findViewById(R.id.my_capture_barcode_view);
        barcodeView.setStatusText("将充电桩上的二维码放入框内");
        barcodeView.decodeSingle(this);
        findViewById(R.id.my_capture_input_btn).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * 扫到二维码：查出桩编号交给充电页面
     */
    @Override
    public void barcodeResult(BarcodeResult result) {
        RemoteHelper.getPileIdByQrCode(result.getText()).enqueue(new RYCallback() {
            @Override
            public void onSucce(Object body) {
                Map<String, Object> data = ValueUtils.getValue(body, new HashMap<String, Object>());
                EventBus.getDefault().post(new CaptureMessageEvent(ValueUtils.getString(data.get("pileId"))));
                finish();
            }

            @Override
            public void onFail(Response<Map<String, Object>> response, Throwable t) {
                // 无效的二维码，继续扫描
                barcodeView.decodeSingle(MyCaptureActivity.this);
            }
        });
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_capture_input_btn:
                //手动输入编码
                startActivity(new Intent(this, ScanInputCodeActivity.class));
                finish();
                break;
        }
    }
}

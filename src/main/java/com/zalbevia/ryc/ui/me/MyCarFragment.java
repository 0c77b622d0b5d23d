/*
 * Lets the user view and change their car model through a two-level popup. The popup lists brands
 * on the left and the selected brand's models on the right. The car model id arrives as an
 * argument, and a brand-tree request turns it into a "brand model" label. A separate brand request
 * fills the left list. Tapping a brand fetches its models into the right list. Tapping a model
 * updates carModelId and the label and closes the popup. The save button sends the current
 * carModelId and posts a refresh event for the user screen.
 */
package com.zalbevia.ryc.ui.me;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.adapter.InfoBaseAdapter;
import com.zalbevia.ryc.base.BaseBackFragment;
import com.zalbevia.ryc.event.RefreshMessageEvent;
import com.zalbevia.ryc.network.RYCallback;
import com.zalbevia.ryc.network.RemoteHelper;
import com.zalbevia.ryc.utils.ScreenUtils;
import com.zalbevia.ryc.utils.ValueUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * description:我的车辆
 */
public class MyCarFragment extends BaseBackFragment implements View.OnClickListener {

    /**
     * Starts as the argument value and is replaced by any model picked in the popup. The save
     * button sends whichever value is current.
     */
    private int carModelId;

    private ListView subListView;
    private PopupWindow mPopupWindow;
    private InfoBaseAdapter rootAdapter, subAdapter;
    private List<Map<String, Object>> rootData, subData;

    /**
     * Name of the last brand tapped, joined with the model name when a model is chosen.
     */
    private String brandsName;
    private EditText etMyCar;

    public static MyCarFragment newInstance(int carModelId) {
        Bundle args = new Bundle();
        args.putInt("carModelId", carModelId);
        MyCarFragment fragment = new MyCarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            carModelId = getArguments().getInt("carModelId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me_my_car, container, false);
        initView(view);
        // Must run before load(), because load's callbacks write into rootData and rootAdapter,
        // which are created here.
        initPopBtn(ScreenUtils.getScreenWidth(getContext()), ScreenUtils.getScreenHeight(getContext()));
        load();
        return view;
    }

    private void load() {
        RemoteHelper.create().getBrandsTree()
                .enqueue(new RYCallback() {
                    @Override
                    public void onSucce(Object data) {
                        List<Map<String, Object>> listBrands = ValueUtils.getValue(data, new ArrayList<Map<String, Object>>());
                        String carBrands = "";
                        String carModel = "";
                        // Scans every model of every brand. If several match, the last one wins.
                        // If none match, both names stay empty and the field shows a single space.
                        for (Map<String, Object> mapTree : listBrands) {
                            List<Map<String, Object>> listModel = ValueUtils.getValue(mapTree.get("modelList"), new ArrayList<Map<String, Object>>());
                            for (Map<String, Object> mapModel : listModel) {
                                if (carModelId == ValueUtils.getInt(mapModel.get("id"))) {
                                    carBrands = ValueUtils.getString(mapTree.get("brandsName"));
                                    carModel = ValueUtils.getString(mapModel.get("modelName"));
                                }
                            }
                        }
                        String carMy = carBrands + " " + carModel;
                        etMyCar.setText(carMy);
                    }
                });

        RemoteHelper.create().getBrands()
                .enqueue(new RYCallback() {
                    @Override
                    public void onSucce(Object data) {
                        List<Map<String, Object>> list = ValueUtils.getValue(data, new ArrayList<Map<String, Object>>());
                        // Replaces the list contents rather than the list object, because the
                        // adapter holds this same list.
                        rootData.clear();
                        rootData.addAll(list);
                        rootAdapter.notifyDataSetChanged();
                    }
                });
    }

    private void initView(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        initToolbarLeftBack("我的车辆", toolbar);
        etMyCar = view.findViewById(R.id.f_my_car_showPopBtn);
        etMyCar.setOnClickListener(this);
        // The field cannot take focus or show a cursor, so a tap only opens the popup instead of a
        // keyboard.
        etMyCar.setCursorVisible(false);
        etMyCar.setFocusable(false);
        etMyCar.setFocusableInTouchMode(false);

        view.findViewById(R.id.f_my_car_btn).setOnClickListener(this);
    }

    private void initPopBtn(int width, int height) {
        // Inflated without a parent; the popup supplies the window it is shown in.
        LinearLayout viewLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_popupwindow_layout2, null, false);
        ListView rootListView = viewLayout.findViewById(R.id.root_listview);
        subListView = viewLayout.findViewById(R.id.sub_listview);

        rootData = new ArrayList<>();
        rootAdapter = new InfoBaseAdapter(rootData, getContext(), R.layout.item_my_car) {
            @Override
            public void setData(ViewHolder viewHolder, Object item) {
                Map<String, Object> map = ValueUtils.getValue(item, new HashMap<String, Object>());
                TextView name = viewHolder.getTextView(R.id.i_my_car_name_tv);
                name.setText(ValueUtils.getString(map.get("brandsName")));
            }
        };
        rootListView.setAdapter(rootAdapter);
        rootListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the brand name now so a later model tap can build the label. The model
                // list fills only when the request returns.
                Map<String, Object> map = rootData.get(position);
                int brandsId = ValueUtils.getInt(map.get("id"));
                brandsName = ValueUtils.getString(map.get("brandsName"));
                RemoteHelper.create().getModel(brandsId)
                        .enqueue(new RYCallback() {
                            @Override
                            public void onSucce(Object data) {
                                List<Map<String, Object>> list = ValueUtils.getValue(data, new ArrayList<Map<String, Object>>());
                                // Models of the newly tapped brand replace those of the previous
                                // one.
                                subData.clear();
                                subData.addAll(list);
                                subAdapter.notifyDataSetChanged();
                            }
                        });
            }
        });

        subData = new ArrayList<>();
        subAdapter = new InfoBaseAdapter(subData, getContext(), R.layout.item_my_car) {
            @Override
            public void setData(ViewHolder viewHolder, Object item) {
                Map<String, Object> map = ValueUtils.getValue(item, new HashMap<String, Object>());
                TextView name = viewHolder.getTextView(R.id.i_my_car_name_tv);
                name.setText(ValueUtils.getString(map.get("modelName")));
            }
        };
        subListView.setAdapter(subAdapter);
        subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> map = subData.get(position);
                // Only the local selection changes here; nothing is saved until the save button is
                // pressed.
                carModelId = ValueUtils.getInt(map.get("id"));
                String carMy = brandsName + " " + ValueUtils.getString(map.get("modelName"));
                etMyCar.setText(carMy);

                mPopupWindow.dismiss();
            }
        });

        // Screen-wide with wrap-content height. The last argument makes the popup focusable so it
        // receives key and touch input.
        mPopupWindow = new PopupWindow(viewLayout, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set because on older platform versions a PopupWindow without
        // one is not dismissed by outside touches or the back key.
        BitmapDrawable cd = new BitmapDrawable();
        mPopupWindow.setBackgroundDrawable(cd);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.f_my_car_showPopBtn:
                // Anchored just below the car field with no offset.
                mPopupWindow.showAsDropDown(etMyCar, 0, 0);
                mPopupWindow.update();
                break;
            case R.id.f_my_car_btn:
                //修改车辆
                RemoteHelper.create().updateCardModelId(carModelId)
                        .enqueue(new RYCallback() {
                            @Override
                            public void onSucce(Object data) {
                                toastGo("修改车型成功", 1);
                                // Other screens listening for "refreshUserFragment" reload so they
                                // show the new car.
                                EventBus.getDefault().post(new RefreshMessageEvent("refreshUserFragment"));
                            }
                        });
                break;
        }
    }
}

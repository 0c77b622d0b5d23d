/*
 * Adapter for one group of a nested list of maps: root_position picks which inner list is shown.
 * Each row displays its map's "name" and marks it when "select" is true. notifyDataSetChanged(int)
 * switches the group and redraws, so one adapter can show any group of the same outer list.
 */
package com.zalbevia.ryc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbevia.ryc.R;
import com.zalbevia.ryc.utils.ValueUtils;

import java.util.List;
import java.util.Map;

/** 弹窗中的子listView */
public class SubListViewAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * The outer index is the group. Each inner map needs a "name" value and may hold a "select"
	 * flag, both read through ValueUtils.
	 */
	private List<List<Map<String, Object>>> sub_items;
	private int root_position;


	/**
	 * 构建
	 *
	 * @param context 上下文
	 */
	public SubListViewAdapter(Context context, List<List<Map<String, Object>>> sub_items, int root_position) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.sub_items = sub_items;
		this.root_position = root_position;
	}


	@Override
	public int getCount() {
		return sub_items.get(root_position).size();
	}

	@Override
	public Object getItem(int position) {
		return sub_items.get(root_position).get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder built for a new row is stored in its tag and read back for recycled rows,
		// which avoids repeated findViewById calls.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.view_popupwindow_item_sub, parent, false);
			holder.item_text = convertView.findViewById(R.id.item_name_text);
			holder.imageView = convertView.findViewById(R.id.item_iv_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.item_text.setText(ValueUtils.getString(sub_items.get(root_position).get(position).get("name")));
		if (ValueUtils.getBoolean(sub_items.get(root_position).get(position).get("select"))) {
			holder.imageView.setVisibility(View.VISIBLE);
			// 选定颜色
			holder.item_text.setTextColor(Color.parseColor("#71AC20"));

		} else {
			// INVISIBLE rather than GONE keeps the check image's space, so selected and unselected
			// rows share the same layout.
			holder.imageView.setVisibility(View.INVISIBLE);
			// 默认颜色
			holder.item_text.setTextColor(Color.parseColor(
					"#4C4C4C"));
		}
		return convertView;
	}


	public void notifyDataSetChanged(int root_position) {
		this.root_position = root_position;
		super.notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView imageView;
		TextView item_text;
	}
}

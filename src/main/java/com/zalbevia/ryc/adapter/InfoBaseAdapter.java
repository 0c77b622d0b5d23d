/*
 * A reusable ListView adapter base: subclasses supply one row layout id and a setData callback,
 * and the base handles counting, row inflation and view reuse. getView inflates a row only when no
 * recycled view is given. It attaches or reuses a ViewHolder through the view's tag, records the
 * parent and position, then calls setData so the subclass fills the row through cached child
 * lookups.
 */
package com.zalbevia.ryc.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/** 更好的帮助adapter提升效率的BaseAdapter */
public abstract class InfoBaseAdapter extends BaseAdapter {

	private List<?> data;
	private LayoutInflater inflater;
	private int layoutId;
	/**
	 * When true, rows are inflated with no parent. When false, they are inflated against root, set
	 * through setRoot, so that root's layout params apply.
	 */
	private boolean parent = true;
	private ViewGroup root, parent_v;
	private int position;

	/**
	 * 带入数据，上下文和需要加载的layout的Id
	 *
	 * @param data     这里的数据类型用的是List<?>
	 * @param context  上下文这里用Context即可，不需要调用.this
	 * @param layoutId 根layout的id
	 */
	public InfoBaseAdapter(List<?> data, Context context, int layoutId) {
		this.data = data;
		this.inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the list shows empty rather than failing.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Swaps in a new list reference and refreshes; the old list is not modified.
	 */
	public void notifyDataSetChanged(List<?> data) {
		this.data = data;
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		this.parent_v = parent;
		if (convertView == null) {
			if (this.parent) {
				// With a null root, the row's own layout_width and layout_height attributes are
				// not applied.
				convertView = inflater.inflate(layoutId, null);
			} else {
				convertView = inflater.inflate(layoutId, root, false);
			}
		}

		ViewHolder viewHolder = ViewHolder.getViewHolder(convertView);
		Object data = getItem(position);
		// Set just before setData, so getPosition and getParent report this row while setData
		// runs.
		this.position = position;
		setData(viewHolder, data);
		return convertView;
	}

	public ViewGroup getParent() {
		return parent_v;
	}

	public abstract void setData(ViewHolder holder, Object data);

	public void setParent(boolean parent) {
		this.parent = parent;
	}

	public void setRoot(ViewGroup root) {
		this.root = root;
	}

	/**
	 * 获取当前项索引
	 *
	 * @return 当前项索引
	 */
	public int getPosition() {
		return position;
	}


	/**
	 * 仿照，简单的创建一个工具类，用于优化使用listView时，创建对象过多导致的内存问题
	 * 主要代码因为android 的convertView不为空时，用tag来控制.
	 */
	public static class ViewHolder {
		private SparseArray<View> viewHolder;
		private View view;

		static ViewHolder getViewHolder(View view) {
			// A recycled row already carries its holder in its tag, so only fresh views get a new
			// one.
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder(view);
				view.setTag(holder);
			}
			return holder;
		}

		private ViewHolder(View view) {
			this.view = view;
			viewHolder = new SparseArray<>();
			view.setTag(viewHolder);
		}

		public View get(int id) {
			// Each child id is looked up with findViewById once per row view, then served from the
			// SparseArray.
			View viewById = viewHolder.get(id);
			if (viewById == null) {
				viewById = view.findViewById(id);
				viewHolder.put(id, viewById);
			}
			return viewById;
		}

		public View getConvertView() {
			return view;
		}

		/**
		 * 获取该id对应的textView
		 *
		 * @param id textView的id
		 * @return 对应的textview
		 */
		public TextView getTextView(int id) {
			return (TextView) get(id);
		}

		/**
		 * 获取该id对应的button
		 *
		 * @param id button的id
		 * @return 对应的button
		 */
		public Button getButton(int id) {
			return (Button) get(id);
		}

		/**
		 * 获取该id对应的ImageView
		 *
		 * @param id imageView的id
		 * @return 对应的imageView
		 */
		public ImageView getImageView(int id) {
			return (ImageView) get(id);
		}
	}
}

/*
 * Groups the four views of one list row in plain public fields, with no behavior of its own.
 */
package com.beldedor.ads.adapter.exit.inner.list;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

class ListItemViewHolder {
	public TextView titleView; // 标题
	public TextView descriptionView; // 描述
	public Button actionButton; // 操作按钮
	public ImageView iconView; // 图标
}

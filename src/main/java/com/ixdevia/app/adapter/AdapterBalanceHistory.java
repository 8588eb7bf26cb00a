/*
 * Binds a list of BalanceModel records to the rows of a sticky-header list and groups the rows
 * under date headers. getView fills each row from one record: an optional campaign label, a
 * deposit or withdraw label, the amount with its currency, an HH:mm time taken from a timestamp in
 * seconds, and a status text, colour and icon chosen by status code. getHeaderId and getHeaderView
 * read the same timestamp, so rows with equal header ids share one header that shows the date as
 * dd.MM.yy. Deleting goes through a confirmation dialog that passes the record id and row position
 * to the DeleteItemListener; the adapter does not remove the record itself.
 */
package com.ixdevia.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.entity.BalanceModel;
import com.ixdevia.app.listener.DeleteItemListener;
import com.ixdevia.app.observers.OnResponseListener;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AdapterBalanceHistory extends BaseAdapter implements
		StickyListHeadersAdapter, OnResponseListener {



	public interface OnClickListener {
		public void onItemClicked(View view, int position);
	}

	/**
	 * Receives deleteItem(id, position) after the user confirms; the adapter's own list is left
	 * unchanged.
	 */
	private DeleteItemListener listener;

	private LayoutInflater inflater;
	private Context context;
	/**
	 * The constructor stores this list by reference and does not copy it; add() appends to it, and
	 * outside changes show only after notifyDataSetChanged.
	 */
	private ArrayList<BalanceModel> items;
	private ImageLoader imageLoader;
	private ViewHolderHeader holder;

	public AdapterBalanceHistory(Context context,
			ArrayList<BalanceModel> items, DeleteItemListener listener) {
		this.listener = listener;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		this.items = items;
	}

	@Override
	public int getCount() {

		// A null list is shown as empty rather than throwing.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Appends to the shared list and refreshes the views, so the new record appears last and is
	 * grouped under its own timestamp's header id.
	 */
	public void add(BalanceModel object) {
		items.add(object);
		notifyDataSetChanged();
	}

	class ViewHolder {

		private ImageView ivType;
		private TextView tvDescr;
		private TextView tvSumm;
		private TextView tvTime;
		private TextView tvStatus;
		private TextView tvAction;
		private ImageView ivCross;
		private TextView tvCampaign;

	}

	class ViewHolderHeader {
		TextView date;
		LinearLayout llMainContent;
	}

	/**
	 * Each child view is looked up once per inflated row; recycled rows reuse these references
	 * through the view tag.
	 */
	private ViewHolder getViewHolder(View v) {
		ViewHolder holder = new ViewHolder();

		holder.ivType = (ImageView) v.findViewById(R.id.iv_type);
		holder.tvDescr = (TextView) v.findViewById(R.id.tv_desc);
		holder.tvSumm = (TextView) v.findViewById(R.id.tv_sum);
		holder.tvTime = (TextView) v.findViewById(R.id.tv_time);
		holder.tvStatus = (TextView) v.findViewById(R.id.tv_status);
		holder.tvAction = (TextView) v.findViewById(R.id.tv_action);
		holder.ivCross = (ImageView) v.findViewById(R.id.iv_cross);
		holder.tvCampaign = (TextView) v.findViewById(R.id.tv_campaign);

		return holder;

	}

	@Override
	@SuppressLint("CutPasteId")
	public View getView(final int position, View convertView, ViewGroup parent) {
		getItemViewType(position);
		ViewHolder holder;
		final BalanceModel item = items.get(position);

		View v = convertView;
		// The layout is inflated only when no recycled row is offered; otherwise the holder saved
		// in the tag is reused, so each field below must be set or cleared for every row.
		if (v == null) {
			v = inflater.inflate(R.layout.item_balance, parent, false);
			holder = getViewHolder(v);
			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		// The timestamp is in seconds, and multiplying by the long 1000L gives milliseconds in
		// long arithmetic, e.g. 1500000000 becomes 1500000000000 without int overflow.
		Date date = new Date(item.getTimestamp() * 1000L);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		// The campaign label is shown only for non-empty text and set to GONE otherwise, so a
		// recycled row does not keep an earlier campaign.
		if (item.getCampaign() != null && item.getCampaign().length() > 0) {
			holder.tvCampaign.setVisibility(View.VISIBLE);
			holder.tvCampaign.setText(item.getCampaign());
		} else {
			holder.tvCampaign.setVisibility(View.GONE);

		}

		holder.tvAction.setText(getTypeById(item.getType()));
		// The description is written only for non-zero types that have text; other rows clear it,
		// as a recycled row may have shown one.
		if (item.getText() != null && item.getType() != 0)
			holder.tvDescr.setText(item.getText());
		else holder.tvDescr.setText(null);

		holder.tvSumm.setText(item.getSumm() + " " + item.getCurrency());
		// Builds a zero-padded 24-hour time, e.g. hour 9 and minute 5 give 09:05.
		holder.tvTime.setText(pad(hour) + ":" + pad(minute));

		// Status 0 is the only case that shows the delete cross, and statuses 1 to 3 hide it. Any
		// other status leaves the text, colour, icon and cross as the recycled row had them.
		switch (item.getStatus()) {

		case 0:
			holder.ivCross.setVisibility(View.VISIBLE);
			holder.tvStatus.setText(R.string.bal_status_in_work);
			holder.tvStatus.setTextColor(context.getResources().getColor(
					R.color.yellow_main));
			holder.ivType.setImageResource(R.drawable.ic_passed_in_work);
			break;
		case 1:
			holder.ivCross.setVisibility(View.GONE);
			holder.tvStatus.setText(R.string.bal_status_passed);
			holder.tvStatus.setTextColor(context.getResources().getColor(
					R.color.color_primary));
			holder.ivType.setImageResource(R.drawable.ic_passed_transaction);

			break;
		case 2:
			holder.ivCross.setVisibility(View.GONE);
			holder.tvStatus.setText(R.string.bal_status_not_passed);
			holder.tvStatus.setTextColor(context.getResources().getColor(
					R.color.red_main));
			holder.ivType.setImageResource(R.drawable.ic_not_passed_transaction);

			break;
		case 3:
			holder.ivCross.setVisibility(View.GONE);
			holder.tvStatus.setText(R.string.bal_status_error);
			holder.tvStatus.setTextColor(context.getResources().getColor(
					R.color.red_main));
			holder.ivType.setImageResource(R.drawable.ic_error_transaction);

			break;

		default:
			break;
		}
		// A new listener is attached on every bind so that it captures this row's item and
		// position; Yes passes the id and position to the delete listener, and No only closes the
		// dialog.
		holder.ivCross.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(context)
						.setTitle(R.string.delete_traz)
						.setMessage(R.string.AlertSureDelete)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										listener.deleteItem(item.getId(), position);
									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();

			}
		});

		return v;
	}

	/**
	 * Prefixes a zero to values below 10: 7 gives 07, and 12 stays 12.
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	@Override
	public View getHeaderView(int i, View recycle, ViewGroup parent) {
		ViewHolderHeader holder;
		if (recycle == null) {

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolderHeader();

			recycle = inflater.inflate(R.layout.item_balance_separator, parent,
					false);

			holder.date = (TextView) recycle.findViewById(R.id.message_time);
			recycle.setTag(holder);
		} else {
			holder = (ViewHolderHeader) recycle.getTag();
		}

		// The header text comes from the timestamp of the record at position i.
		BalanceModel message = items.get(i);

		Date currentMessageDate = new Date(message.getTimestamp() * 1000L);

		// A new formatter is built on each call; the pattern gives day, month and two-digit year,
		// e.g. 05.03.17.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
		String date = sdf.format(currentMessageDate);
		holder.date.setText(date);

		return recycle;
	}

	@Override
	public long getHeaderId(int position) {
		// headers are grouped by day of month
		BalanceModel message = items.get(position);

		Calendar calendar = Calendar.getInstance();
		Date date = new Date(message.getTimestamp() * 1000L);
		calendar.setTime(date);

		// Calendar.DATE is 1 to 31 in the device time zone, so all rows falling on, say, the 5th
		// get header id 5.
		return calendar.get(Calendar.DATE);
	}

	private String getTypeById(int action) {
		// Type 0 maps to the deposit label, and every other value maps to the withdraw label.
		return action == 0 ? context.getString(R.string.balance_deposite_funds)
				: context.getString(R.string.balans_withdraw);

	}

	@Override
	public void onGetResponse(RequestHelper.RequestType type, JSONObject response) {

	}

}

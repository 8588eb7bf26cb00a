/*
 * Merges a list of CPIProfile and a list of CPAProfile into one list of CPObject in the
 * constructor, CPI entries first, and shows them as list rows. Every row uses the same layout. The
 * mode fixed at construction decides in initMode which blocks become visible (CPI or CPA details,
 * get or watch reward, status), and initContent then fills every block from the record. Small
 * lookup methods turn numeric day, category and status values into localized strings, giving an
 * empty string for unknown category and status codes.
 */
package com.ixdevia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.entity.CPAProfile;
import com.ixdevia.app.entity.CPIProfile;
import com.ixdevia.app.entity.CPObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterCP extends BaseAdapter {

		/**
		 * A flattened list of new CPObject instances is built once in the constructor, so later
		 * changes to the input lists are not seen here.
		 */
		private ArrayList<CPObject> cpObjects;
		private Context context;
		/**
		 * Chooses which row sections become visible; only the constructor sets it, so it stays
		 * fixed for the adapter's lifetime.
		 */
		private int mode;



		public AdapterCP(Context context, int mode, ArrayList<CPIProfile> listCPI, ArrayList<CPAProfile> listCPA) {
			this.mode = mode;
			this.context = context;
			cpObjects = new ArrayList<>();

			// Either list may be null and is then skipped; if both are null the adapter is empty.
			if (listCPI != null) {
				for (int i = 0; i < listCPI.size(); i++) {
					CPObject cpObject = new CPObject();
					cpObject.setId(listCPI.get(i).getId());
					cpObject.setStatus(listCPI.get(i).getStatus());
					cpObject.setReqdays(listCPI.get(i).getReqdays());
					cpObject.setCategory_id(listCPI.get(i).getCategory_id());
					cpObject.setReward(listCPI.get(i).getReward());
					cpObject.setDescr(listCPI.get(i).getDescr());
					cpObject.setTitle(listCPI.get(i).getTitle());
					cpObject.setImage(listCPI.get(i).getImage());
					cpObjects.add(cpObject);
				}
			}

			if (listCPA != null) {
				// CPA records are appended after all CPI records, so with 3 CPI and 2 CPA items,
				// positions 0 to 2 are CPI and positions 3 to 4 are CPA.
				for (int i = 0; i < listCPA.size(); i++) {
					CPObject cpObject = new CPObject();
					cpObject.setId(listCPA.get(i).getId());
					cpObject.setStatus(listCPA.get(i).getStatus());
					// CPA hold period is shown as required days
					cpObject.setReqdays(listCPA.get(i).getHold());
					cpObject.setCategory_id(listCPA.get(i).getCategory_id());
					cpObject.setReward(listCPA.get(i).getReward());
					cpObject.setDescr(listCPA.get(i).getDescr());
					cpObject.setTitle(listCPA.get(i).getTitle());
					cpObject.setImage(listCPA.get(i).getImage());
					cpObjects.add(cpObject);
				}
			}
		}

		@Override
		public int getCount() {
			return cpObjects.size();
		}

		@Override
		public Object getItem(int i) {
			return cpObjects.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Every row holds both the CPI and CPA blocks and both reward blocks; only their
		 * visibility differs.
		 */
		public class ViewHolder {
			ImageView imageView;
			TextView tvTitle, tvDescription, tvStatus;
			TextView tvCpiCategory, tvCpiTime;
			TextView tvCpaCategory, tvCpaTask, tvCpaTime;
			LinearLayout llCpi, llCpa;
			TextView tvGet, tvWatch;
			LinearLayout llGet, llWatch;

		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			View v = view;
			CPObject object;

			// A recycled row reuses the holder from its tag; otherwise the layout is inflated and
			// each child is looked up once.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_cp_list, viewGroup, false);
				holder = new ViewHolder();

				holder.imageView = (ImageView) v.findViewById(R.id.logo);

				holder.tvTitle = (TextView) v.findViewById(R.id.title);
				holder.tvStatus = (TextView) v.findViewById(R.id.status);
				holder.tvDescription = (TextView) v.findViewById(R.id.text);

				//CPA
				holder.tvCpaCategory = (TextView) v.findViewById(R.id.tv_cpa_category);
				holder.tvCpaTime = (TextView) v.findViewById(R.id.tv_cpa_time);
				holder.tvCpaTask = (TextView) v.findViewById(R.id.tv_cpa_task);

				//CPI
				holder.tvCpiCategory = (TextView) v.findViewById(R.id.tv_cpi_category);
				holder.tvCpiTime = (TextView) v.findViewById(R.id.tv_cpi_time);

				//REWARD
				holder.tvGet =(TextView) v.findViewById(R.id.tv_get);
				holder.tvWatch =(TextView) v.findViewById(R.id.tv_watch);

				holder.llCpi = (LinearLayout) v.findViewById(R.id.ll_cp);
				holder.llCpa = (LinearLayout) v.findViewById(R.id.ll_cpa);

				holder.llGet = (LinearLayout) v.findViewById(R.id.ll_get);
				holder.llWatch = (LinearLayout) v.findViewById(R.id.ll_watch);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// Visibility follows the adapter's mode, not the record, so all rows show the same
			// sections.
			initMode(holder);

			object = cpObjects.get(i);

			initContent(holder, object);

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

				}
			});

			return v;
		}

		/**
		 * Only ever sets views to VISIBLE. Mode 0 shows the CPA block and get reward; 1 shows the
		 * CPI block, get reward and status; 2 shows the CPI block, watch label and status; 3 shows
		 * the CPA block, watch label and status. Other modes change nothing, and views outside the
		 * chosen set keep their layout visibility.
		 */
		private void initMode(ViewHolder holder) {

			switch (mode) {
				case 0:
					holder.llCpa.setVisibility(View.VISIBLE);
					holder.llGet.setVisibility(View.VISIBLE);
					break;
				case 1:
					holder.llCpi.setVisibility(View.VISIBLE);
					holder.llGet.setVisibility(View.VISIBLE);
					holder.tvStatus.setVisibility(View.VISIBLE);
					break;
				case 2:
					holder.llCpi.setVisibility(View.VISIBLE);
					holder.llWatch.setVisibility(View.VISIBLE);
					holder.tvStatus.setVisibility(View.VISIBLE);
					break;
				case 3:
					holder.llCpa.setVisibility(View.VISIBLE);
					holder.llWatch.setVisibility(View.VISIBLE);
					holder.tvStatus.setVisibility(View.VISIBLE);
					break;
				default:
					break;

			}

		}

		private void initContent(ViewHolder holder, CPObject object) {
			if (object.getTitle() != null)
				holder.tvTitle.setText(object.getTitle());

			if (object.getDescr() != null)
				holder.tvDescription.setText(object.getDescr());

			// The stored image name is appended to the 100x100 image-cache path under the files_url
			// setting. A null name skips loading.
			if (object.getImage() != null) {
				// Picasso loads the image off the main thread and places it into the row's logo
				// view.
				Picasso.with(context)
						.load(context.getString(R.string.files_url) + "/files/userpics/imagecache/100x100/" + object.getImage())
						.into(holder.imageView);
			}


			// The time and category fields of both blocks are filled whatever the mode, and fields
			// in hidden blocks simply stay invisible.
			holder.tvCpiTime.setText(getStringDays(object.getReqdays()));
			holder.tvCpaTime.setText(getStringDays(object.getReqdays()));
			holder.tvCpaCategory.setText(getCategoryById(object.getCategory_id()));
			holder.tvCpiCategory.setText(getCategoryById(object.getCategory_id()));

			// The reward text is the localized get label, a space and the reward value.
			holder.tvGet.setText(context.getString(R.string.cp_adapter_get) + " " + object.getReward());
			holder.tvWatch.setText(context.getString(R.string.cp_adapter_watch));

			holder.tvStatus.setText(getStatusById(object.getStatus()));

		}


		/**
		 * The singular unit is used only for exactly 1; 0, negative numbers and 2 or more use the
		 * plural, e.g. 3 gives 3, a space and the days string.
		 */
		private String getStringDays(int days) {
			String dayString = "";

			if (days == 1) {
				dayString = days
						+ " " + context.getString(R.string.cp_adapter_day);
			} else {
				dayString = days
						+ " " + context.getString(R.string.cp_adapter_days);
			}

			return dayString;
		}

		/**
		 * Codes 0 to 4 map to category strings; any other code gives an empty string, which leaves
		 * the field blank.
		 */
		private String getCategoryById(int category_id) {
			String category = "";

			if (category_id == 0) {
				category = context.getString(R.string.category_adult);
			} else if (category_id == 1) {
				category = context.getString(R.string.category_submits);
			} else if (category_id == 2) {
				category = context.getString(R.string.category_load);
			} else if (category_id == 3) {
				category = context.getString(R.string.category_registration);
			} else if (category_id == 4) {
				category = context.getString(R.string.category_review);
			}

			return category;
		}

		/**
		 * Codes 0 to 3 map to the accepted, waiting, executed and rejected strings in that order;
		 * other codes give an empty status text.
		 */
		private String getStatusById(int status_id) {
			String status = "";

			if (status_id == 0) {
				status = context.getString(R.string.cp_adapter_state_accepted);
			} else if (status_id == 1) {
				status = context.getString(R.string.cp_adapter_state_waiting);
			} else if (status_id == 2) {
				status = context.getString(R.string.cp_adapter_state_executed);
			} else if (status_id == 3) {
				status = context.getString(R.string.cp_adapter_state_rejected);
			}

			return status;
		}

}

/*
 * Shows a list of image files as thumbnails, each with a delete button. The adapter works on the
 * caller's list directly: pressing delete removes that file from the list and refreshes the views.
 */
package com.ixdevia.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixdevia.app.R;

import java.io.File;
import java.util.ArrayList;

public class AdapterCheckAttach extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference from the caller, so deletions made here change the caller's list.
	 */
	private ArrayList<File> files;

	public AdapterCheckAttach(Context context, ArrayList<File> files) {
		this.context = context;
		this.files = files;
	}

	public class ViewHolder {
		ImageView ivAttach;
		ImageButton ibDelete;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int i) {
		return files.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		View v = view;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_attach, viewGroup, false);
			holder = new ViewHolder();

			holder.ibDelete = (ImageButton) v
					.findViewById(R.id.btn_delete_attach);
			holder.ivAttach = (ImageView) v.findViewById(R.id.iv_attach);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		File file = files.get(i);
		// Decodes the whole file at full size on every bind; if decoding fails the result is null
		// and the image is cleared.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		holder.ivAttach.setImageBitmap(bitmap);

		// Set again on every bind so that it removes the position this row currently shows;
		// notifyDataSetChanged then rebinds the rows, and later files move down one position.
		holder.ibDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				files.remove(i);
				notifyDataSetChanged();

			}
		});

		return v;
	}
}

/*
 * Lists the categories from the local database whose type is "2", each with a checkbox showing
 * whether the stored user's category settings contain its id. The constructor loads categories and
 * user once; that user snapshot only sets each row's initial check state. Tapping the row flips
 * the box, and the box's change listener saves the change, so both paths write through the same
 * code. Before each edit the listener reloads the user from the database, so the write starts from
 * the stored settings rather than the snapshot.
 */
package com.ixdevia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.entity.CategoryModel;
import com.ixdevia.app.entity.UserModel;

import java.util.ArrayList;

public class AdapterOptionsCategory extends BaseAdapter {
    private final Context context;
    private ArrayList<CategoryModel> categoryModels;
    private UserModel userModel;
    private boolean isChecked = false;

    public AdapterOptionsCategory(Context context){
        this.context = context;
        categoryModels = new ArrayList<CategoryModel>();
        ArrayList<CategoryModel> allCategories = CategoryModel.getCategoryFromDatabase(context);
        for (CategoryModel categoryModel: allCategories){
            // A null type is skipped, and only the exact string "2" is kept.
            if (categoryModel.getType()!= null && categoryModel.getType().equals("2")){
                categoryModels.add(categoryModel);
            }
        }
        userModel = UserModel.getUserFromDatabase(context);

    }

    @Override
    public int getCount() {
        return categoryModels.size();
    }

    @Override
    public Object getItem(int i) {
        return categoryModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_option_category, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView) view.findViewById(R.id.tv_text);
            viewHolder.rlMain = (RelativeLayout) view.findViewById(R.id.rl_main);
            viewHolder.cbMain = (CheckBox) view.findViewById(R.id.cb_checkbox);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final CategoryModel category = categoryModels.get(i);

        final CheckBox checkBox = viewHolder.cbMain;

        // detach the listener of a recycled row so restoring the state doesn't save it
        checkBox.setOnCheckedChangeListener(null);
        // Each stored id is checked in turn: the first match sets the box checked and stops, and
        // each earlier miss sets it unchecked. With an empty settings list no setChecked call
        // happens, and the box keeps its current state.
        for (Integer categoryID: userModel.getSettingsCategory()){
            if (categoryID == category.getId()){
                viewHolder.cbMain.setChecked(true);
                break;
            }  else {
                viewHolder.cbMain.setChecked(false);
            }
        }

        viewHolder.tvName.setText(category.getName());
        viewHolder.rlMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row only flips the box; saving happens in the change listener below.
                if(checkBox.isChecked()){
                    checkBox.setChecked(false);
                }
                else {
                    checkBox.setChecked(true);
                }
            }
        });
        // The listener is attached after the state is restored, so it fires only for later
        // changes.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b == false){
                    userModel = UserModel.getUserFromDatabase(context);
                    ArrayList<Integer> integers = userModel.getSettingsCategory();
                    int j = integers.size();
                    // Scanning backward removes every copy of the id without shifting indices not
                    // yet visited: for [4,7,4] and id 4, i=2 removes to give [4,7], i=1 keeps 7,
                    // and i=0 removes to give [7].
                    for (int i=j-1; i > -1; i--){
                        if (integers.get(i) == category.getId()){
                            integers.remove(i);
                        }
                    }
                    userModel.setSettingsCategory(integers);
                    UserModel.updateUserInDatabase(context, userModel);
                } else {
                    userModel = UserModel.getUserFromDatabase(context);
                    ArrayList<Integer> integers = userModel.getSettingsCategory();
                    // The id is appended without checking for an existing copy; the uncheck branch
                    // removes all copies together.
                    integers.add(category.getId());
                    userModel.setSettingsCategory(integers);
                    UserModel.updateUserInDatabase(context, userModel);
                }
            }
        });
        return view;
    }

    public class ViewHolder{
        TextView tvName;
        RelativeLayout rlMain;
        CheckBox cbMain;
    }
}

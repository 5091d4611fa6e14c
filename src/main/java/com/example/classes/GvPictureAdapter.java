/*
 * Supplies grid cells for the images held by a GvImageInfo, reading the count and items from its
 * list on every call. Entries with flag 0 are photos. Uploaded photos show a checked, disabled
 * box, while other photos toggle their selection when tapped and save the choice through
 * ImageInfoManager. Any other flag marks the capture tile, whose tap checks GPS state and then
 * starts the camera through UtilTool with that entry's sequence.
 */
package com.example.classes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.database.DataBase;
import com.example.gps.GPSInformation;
import com.example.mytools.UtilTool;
import com.example.sqliteDb.ImageInfo;
import com.example.sqliteDb.ImageInfoManager;
import com.example.textapp.R;

public class GvPictureAdapter extends BaseAdapter {
    private GvImageInfo Info;
    private Activity _Context;
    private DataBase db;

    public GvPictureAdapter(Activity context, DataBase db) {
        _Context = context;
        this.db = db;
    }

    public GvImageInfo getInfo() {
        return Info;
    }

    public void setInfo(GvImageInfo info) {
        Info = info;
    }

    /**
     * Info must already be set, normally by GvImageInfo.setAdapter, before the grid asks for a
     * count.
     */
    @Override
    public int getCount() {
        return Info.getImages().size();
    }

    @Override
    public Object getItem(int position) {
        return Info.getImages().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Reuses recycled cells through the ViewHolder stored in the view's tag, so only brand-new
        // cells inflate the layout.
        if (convertView == null) {
            convertView = LayoutInflater.from(_Context).inflate(
                    R.layout.gridview_item, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.grid_icon);
            holder.cb = (CheckBox) convertView.findViewById(R.id.grid_check);
            holder.text = (TextView) convertView.findViewById(R.id.grid_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageInfo image = Info.getImages().get(position);
        holder.image.setImageBitmap(image.getThumbnail());
        if (image.getFlag() == 0) {
            holder.cb.setVisibility(View.VISIBLE);
            // Uploaded photos get their click listener cleared, because a recycled cell may still
            // carry one from an earlier photo.
            if (image.getIsSend() == 1) {
                holder.cb.setChecked(true);
                holder.text.setText("已上传");
                holder.cb.setClickable(false);
                holder.cb.setEnabled(false);
                holder.image.setOnClickListener(null);
            } else {
                holder.cb.setEnabled(true);
                holder.cb.setChecked(image.getIsChecked());
                // The tags chain the image view to the check box and the check box to the
                // ImageInfo. They are reset on every bind, so a recycled cell's listener acts on
                // the photo it now shows.
                holder.cb.setTag(image);
                holder.text.setText("未上传");
                holder.image.setTag(holder.cb);
                // Tapping the thumbnail toggles its upload selection
                holder.image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CheckBox box = (CheckBox) v.getTag();
                        ImageInfo image = (ImageInfo) box.getTag();
                        // The box flips first, then its new state is copied to the ImageInfo and
                        // stored as 1 for checked and 0 otherwise.
                        box.setChecked(!box.isChecked());
                        image.setIsChecked(box.isChecked());
                        ImageInfoManager.updateIsChecked(db, image.getGuid(),
                                box.isChecked() == false ? 0 : 1);
                    }
                });

            }
        } else {
            holder.cb.setVisibility(View.INVISIBLE);
            holder.text.setText("拍照");
            holder.image.setTag(image);
            // Tapping this item takes a new picture once a GPS fix is available
            holder.image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ImageInfo image = (ImageInfo) v.getTag();
                    // Two checks must pass in turn: GPS must be switched on, then a location must
                    // already be available. If either fails, a toast explains why and no picture
                    // is taken.
                    if (!GPSInformation
                            .isGPSOPen(_Context.getApplicationContext())) {
                        Toast.makeText(_Context.getApplicationContext(),
                                "请打开GPS！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!GPSInformation.instance(
                            _Context.getApplicationContext()).hasGPSData()) {
                        Toast.makeText(_Context.getApplicationContext(), "获取定位数据失败，不能拍照！",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    UtilTool.StartTakingPictures(_Context, db, image
                            .getSequence());
                }
            });
        }

        return convertView;
    }

    /**
     * Holds the three child views so that binding a recycled cell does not repeat findViewById.
     */
    class ViewHolder {
        protected ImageView image;
        protected CheckBox cb;
        protected TextView text;
    }
}

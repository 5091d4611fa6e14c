/*
 * Ties a GridView to one image list and its adapter for a given image type. setAdapter links both
 * sides: it gives the adapter this object as its data source, then attaches the adapter to the
 * grid. setGridView and setImages must therefore be called before setAdapter. getSendCount counts
 * the entries whose send flag is 1.
 */
package com.example.classes;

import android.widget.GridView;

import com.example.sqliteDb.ImageInfo;

import java.util.ArrayList;

public class GvImageInfo {
    private GridView gv;
    private GvPictureAdapter adapter;
    private String Type;

    public GvImageInfo(String type) {
        Type = type;
    }

    public GridView getGridView() {
        return gv;
    }

    public void setGridView(GridView iv) {
        gv = iv;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    private ArrayList<ImageInfo> Images;

    public ArrayList<ImageInfo> getImages() {
        return Images;
    }

    public void setImages(ArrayList<ImageInfo> images) {
        Images = images;
    }

    public GvPictureAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(GvPictureAdapter adapter) {
        this.adapter = adapter;
        this.adapter.setInfo(this);
        gv.setAdapter(this.adapter);
    }

    public void AddImage(ImageInfo image) {
        // Inserts before the current last entry, which stays at the end; with three images, the
        // new one goes to index 2. An empty list gives index -1, and add throws
        // IndexOutOfBoundsException.
        Images.add(Images.size() - 1, image);
    }

    public int getSendCount() {
        int result = 0;
        if (Images != null) {
            for (ImageInfo image : Images) {
                if (image.getIsSend() == 1)
                    result++;
            }
        }
        return result;
    }
}

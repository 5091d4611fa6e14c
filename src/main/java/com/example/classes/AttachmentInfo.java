/*
 * Describes one photo attachment: its file, coordinates, photo time, linked sample and remark,
 * plus display, status and cell fields. Eight of these fields are also exposed by index through
 * getPropertyCount, getProperty and setProperty, which is the accessor shape ksoap2 serialization
 * uses. The remaining fields exist only as plain getters and setters. Several getters fill in a
 * default on first read and store it (a random GUID, the current time, or the text "null"), so
 * later reads and serialized values stay the same.
 */
package com.example.classes;

import android.text.format.Time;

import java.util.Hashtable;
import java.util.UUID;

import org.ksoap2.serialization.PropertyInfo;

public class AttachmentInfo extends BaseObject {
    private static final long serialVersionUID = -6289222410197922443L;
    /**
     * String names for the attachment's fields. SAMPLEGUID holds "dataGuid", while the matching
     * field is _SampleGuid.
     */
    public static final String MODELNAME = "AttachmentInfo";
    public static final String GUID = "Guid";
    public static final String FILENAME = "FileName";
    public static final String FID = "Fid";
    public static final String LATITUDE = "Latitude";
    public static final String LONGITUDE = "Longitude";
    public static final String PHOTODATE = "PhotoDate";
    public static final String SAMPLEGUID = "dataGuid";
    public static final String DESCRIPTION = "Description";
    public static final String TOKEN = "Token";
    public static final String ID = "Id";
    public static final String INDEX = "Index";
    public static final String STATUS = "Status";

    public static final String GTYPE = "GType";

    public static final String THUMBNAIL = "Thumbnail";
    public static final String REMARK = "Remark";
    public static final String IMAGEID = "ImageId";
    public static final String VMGUID = "vmGuid";
    public static final String CID = "cid";
    public static final String LAC = "lac";
    public static final String MCC = "mcc";
    public static final String MNC = "mnc";

    public static final String CELLINFO = "CellInfo";
    public static final String THUMBNAILID = "ThumbnailId";

    public static final String PICPOS = "PicPos";
    public static final String SELECTED = "Selected";

    /**
     * _MaterialType is declared further down and is not one of the indexed properties.
     */
    public String getMaterialType() {
        return _MaterialType;
    }

    public void setMaterialType(String materialType) {
        _MaterialType = materialType;
    }

    private int _Status;

    public int getStatus() {
        return _Status;
    }

    public void setStatus(int status) {
        this._Status = status;
    }

    private String _Id;

    public String getId() {
        return _Id;
    }

    public void setId(String id) {
        this._Id = id;
    }

    private int _Index;

    public int getIndex() {
        return _Index;
    }

    public void setIndex(int index) {
        this._Index = index;
    }

    private String _Fid;

    public String getFid() {
        return _Fid;
    }

    public void setFid(String Fid) {
        this._Fid = Fid;
    }

    private String _FileName;

    public String getFileName() {
        return _FileName;
    }

    public void setFileName(String FileName) {
        this._FileName = FileName;
    }

    private String _Guid;

    /**
     * When no GUID was set, the first read generates a random UUID and keeps it. Every later call,
     * including getProperty(0), then returns that same value.
     */
    public String getGuid() {
        if (_Guid == null) {
            _Guid = UUID.randomUUID().toString();
        }
        return _Guid;
    }

    public void setGuid(String Guid) {
        _Guid = Guid;
    }

    private double _Longitude = 0;

    public double getLongitude() {
        return _Longitude;
    }

    public void setLongitude(double _Longitude) {
        this._Longitude = _Longitude;
    }

    private double _Latitude = 0;

    public double getLatitude() {
        return _Latitude;
    }

    public void setLatitude(double _Latitude) {
        this._Latitude = _Latitude;
    }

    private String _PhotoDate;

    /**
     * When unset, the first read stamps the current time using android.text.format.Time.toString()
     * and stores it. The date therefore reflects the first read, not the moment the object was
     * created.
     */
    public String getPhotoDate() {
        if (_PhotoDate == null) {
            Time t = new Time();
            t.setToNow();
            _PhotoDate = t.toString();
        }
        return _PhotoDate;
    }

    public void setPhotoDate(String PhotoDate) {
        _PhotoDate = PhotoDate;
    }

    private String _SampleWorkPart;
    private String _MaterialType;
    private String _SampleGuid;

    public String getSampleGuid() {
        return _SampleGuid;
    }

    public void setSampleGuid(String SampleGuid) {
        _SampleGuid = SampleGuid;
    }

    private String _Remark;
    private String _Description;

    public String getSampleWorkPart() {
        return _SampleWorkPart;
    }

    public void setSampleWorkPart(String _SampleWorkPart) {
        this._SampleWorkPart = _SampleWorkPart;
    }

    /**
     * A null description is replaced by the four-letter text "null" and stored, so serialization
     * sends that text rather than an absent value.
     */
    public String getDescription() {
        if (_Description == null)
            _Description = "null";
        return _Description;
    }

    public void setDescription(String Description) {
        _Description = Description;
    }

    /**
     * Applies the same substitution as getDescription: a null remark is stored and returned as the
     * text "null".
     */
    public String getRemark() {
        if (_Remark == null)
            _Remark = "null";
        return _Remark;
    }

    public void setRemark(String Remark) {
        _Remark = Remark;
    }


    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties,
                                PropertyInfo info) {

    }

    @Override
    public Object getProperty(int index) {
        // Index order is 0 guid, 1 file name, 2 latitude, 3 longitude, 4 photo date, 5
        // description, 6 sample guid, 7 remark. Any other index returns null. Latitude and
        // longitude come back boxed as Double.
        Object res = null;
        switch (index) {
            case 0:
                res = getGuid();
                break;
            case 1:
                res = getFileName();
                break;
            case 2:
                res = getLatitude();
                break;
            case 3:
                res = getLongitude();
                break;
            case 4:
                res = getPhotoDate();
                break;
            case 5:
                res = getDescription();
                break;
            case 6:
                res = getSampleGuid();
                break;
            case 7:
                res = getRemark();
                break;
        }
        return res;
    }

    @Override
    public void setProperty(int index, Object value) {
        // A null value leaves the field unchanged, so the lazy defaults in getGuid, getPhotoDate,
        // getDescription and getRemark still apply afterward.
        if (value != null)
            switch (index) {
                case 0:
                    setGuid(value.toString());
                    break;
                case 1:
                    setFileName(value.toString());
                    break;
                case 2:
                    // Parses the value's text, so "31.5" becomes 31.5. Text that is not a number
                    // makes Double.valueOf throw NumberFormatException.
                    setLatitude(Double.valueOf(value.toString()));
                    break;
                case 3:
                    setLongitude(Double.valueOf(value.toString()));
                    break;
                case 4:
                    setPhotoDate(value.toString());
                    break;
                case 5:
                    setDescription(value.toString());
                    break;
                case 6:
                    setSampleGuid(value.toString());
                    break;
                case 7:
                    setRemark(value.toString());
                    break;
            }
    }

    @Override
    public int getPropertyCount() {
        // Must equal the number of cases in getProperty and setProperty. Adding a property means
        // changing all three methods together.
        return 8;
    }

    public String getVmGuid() {
        return vmGuid;
    }

    public void setVmGuid(String vmGuid) {
        this.vmGuid = vmGuid;
    }

    /**
     * This field and the ones declared after it are not indexed properties, so getProperty and
     * setProperty never carry them.
     */
    private String vmGuid;

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getLac() {
        return lac;
    }

    public void setLac(int lac) {
        this.lac = lac;
    }

    public int getMcc() {
        return mcc;
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    private String Thumbnail;
    private int ImageId;

    public int getGType() {
        return GType;
    }

    public void setGType(int gType) {
        GType = gType;
    }

    private int GType;
    private int Sequence;

    public int getSequence() {
        return Sequence;
    }

    public void setSequence(int sequence) {
        Sequence = sequence;
    }

    private String CellInfo;

    public String getCellInfo() {
        return CellInfo;
    }

    public void setCellInfo(String cellInfo) {
        CellInfo = cellInfo;
    }

    public String getThumbnail() {
        return Thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        Thumbnail = thumbnail;
    }

    public int getImageId() {
        return ImageId;
    }

    public void setImageId(int imageId) {
        ImageId = imageId;
    }

    public int getThumbnailId() {
        return ThumbnailId;
    }

    public void setThumbnailId(int thumbnailId) {
        ThumbnailId = thumbnailId;
    }

    private int ThumbnailId;
    private int cid;
    private int lac;
    private int mcc;
    private int mnc;
    private String picPos;

    public String getPicPos() {
        return picPos;
    }

    public void setPicPos(String pos) {
        picPos = pos;
    }

    private boolean Selected;

    public boolean getSelected() {
        return Selected;
    }

    public void setSelected(boolean selected) {
        Selected = selected;
    }

    /**
     * Kept only on the object. No name constant or indexed property refers to it.
     */
    private boolean Saved;

    public boolean getSaved() {
        return Saved;
    }

    public void setSaved(boolean saved) {
        Saved = saved;
    }


}

/*
 * Holds one photo record that mirrors the ImageInfo table's columns, plus Flag and Thumbnail,
 * which ImageInfoManager neither reads nor writes. It is Parcelable so lists of records can travel
 * in a Bundle, as DetectionPhotoListActivity receives them under "AttachFileInfo". A Flag of 1
 * marks the take-photo cell that list screens append to a grid; that cell carries only a material
 * type, a sequence and a thumbnail.
 */
package com.example.sqliteDb;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本地照片记录，对应表ImageInfo；Flag为1时是拍照按钮，不是照片
 */
public class ImageInfo implements Parcelable {

	/**
	 * Required by Parcelable. createFromParcel delegates to the private Parcel constructor, so the
	 * read order is kept in one place.
	 */
	public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {

		@Override
		public ImageInfo createFromParcel(Parcel source) {
			return new ImageInfo(source);
		}

		@Override
		public ImageInfo[] newArray(int size) {
			return new ImageInfo[size];
		}
	};

	private String Guid;
	private String DataGuid;
	private String ImagePath;
	private String MaterialType;
	private String TakeTime;
	private String TakePerson;
	/**
	 * Hash of the image file, computed after capture; it stays null when the file could not be
	 * read.
	 */
	private String Md5;
	/**
	 * Matched by the owner-column select overloads; the other overloads match ImageInfoOwner rows
	 * instead.
	 */
	private String OwnerGuid;
	private double Latitude;
	private double Longitude;
	private int Type;// 定位方式 1:GPS 2:网络
	private int IsSend;// 0:未发送 1:已发送
	/**
	 * Selection mark, stored as 1 or 0 and tested by the select overloads that pick checked,
	 * unsent photos.
	 */
	private boolean IsChecked;
	/**
	 * For the take-photo cell, DetectionPhotoListActivity stores its capture request code here.
	 */
	private int Sequence;
	private int Flag;// 0:照片 1:拍照按钮
	/**
	 * Grid bitmap, held only in memory and in parcels and never in the table.
	 */
	private Bitmap Thumbnail;

	public ImageInfo() {

	}

	public String getGuid() {
		return Guid;
	}

	public void setGuid(String guid) {
		Guid = guid;
	}

	public String getDataGuid() {
		return DataGuid;
	}

	public void setDataGuid(String dataGuid) {
		DataGuid = dataGuid;
	}

	public String getImagePath() {
		return ImagePath;
	}

	public void setImagePath(String imagePath) {
		ImagePath = imagePath;
	}

	public String getMaterialType() {
		return MaterialType;
	}

	public void setMaterialType(String materialType) {
		MaterialType = materialType;
	}

	public String getTakeTime() {
		return TakeTime;
	}

	public void setTakeTime(String takeTime) {
		TakeTime = takeTime;
	}

	public String getTakePerson() {
		return TakePerson;
	}

	public void setTakePerson(String takePerson) {
		TakePerson = takePerson;
	}

	public String getMd5() {
		return Md5;
	}

	public void setMd5(String md5) {
		Md5 = md5;
	}

	public String getOwnerGuid() {
		return OwnerGuid;
	}

	public void setOwnerGuid(String ownerGuid) {
		OwnerGuid = ownerGuid;
	}

	public double getLatitude() {
		return Latitude;
	}

	public void setLatitude(double latitude) {
		Latitude = latitude;
	}

	public double getLongitude() {
		return Longitude;
	}

	public void setLongitude(double longitude) {
		Longitude = longitude;
	}

	public int getType() {
		return Type;
	}

	public void setType(int type) {
		Type = type;
	}

	public int getIsSend() {
		return IsSend;
	}

	public void setIsSend(int isSend) {
		IsSend = isSend;
	}

	public boolean getIsChecked() {
		return IsChecked;
	}

	public void setIsChecked(boolean isChecked) {
		IsChecked = isChecked;
	}

	public int getSequence() {
		return Sequence;
	}

	public void setSequence(int sequence) {
		Sequence = sequence;
	}

	public int getFlag() {
		return Flag;
	}

	public void setFlag(int flag) {
		Flag = flag;
	}

	public Bitmap getThumbnail() {
		return Thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		Thumbnail = thumbnail;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 写入顺序必须与下面的构造函数读出顺序一致
		dest.writeString(Guid);
		dest.writeString(DataGuid);
		dest.writeString(ImagePath);
		dest.writeString(MaterialType);
		dest.writeString(TakeTime);
		dest.writeString(TakePerson);
		dest.writeString(Md5);
		dest.writeString(OwnerGuid);
		dest.writeDouble(Latitude);
		dest.writeDouble(Longitude);
		dest.writeInt(Type);
		dest.writeInt(IsSend);
		// IsChecked is written as 1 or 0, and the constructor treats only 1 as true.
		dest.writeInt(IsChecked ? 1 : 0);
		dest.writeInt(Sequence);
		dest.writeInt(Flag);
		// A null Thumbnail is written as null and reads back as null.
		dest.writeParcelable(Thumbnail, flags);
	}

	private ImageInfo(Parcel source) {
		Guid = source.readString();
		DataGuid = source.readString();
		ImagePath = source.readString();
		MaterialType = source.readString();
		TakeTime = source.readString();
		TakePerson = source.readString();
		Md5 = source.readString();
		OwnerGuid = source.readString();
		Latitude = source.readDouble();
		Longitude = source.readDouble();
		Type = source.readInt();
		IsSend = source.readInt();
		IsChecked = source.readInt() == 1;
		Sequence = source.readInt();
		Flag = source.readInt();
		// Bitmap's class loader lets readParcelable find the Bitmap creator.
		Thumbnail = source.readParcelable(Bitmap.class.getClassLoader());
	}
}

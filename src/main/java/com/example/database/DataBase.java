/*
 * Builds and migrates the app's SQLite schema. onCreate makes the five base tables and then
 * replays every migration step from version 3 up to Version. onUpgrade runs one switch case for
 * each version between the stored and the target version. Fresh installs and upgrades therefore
 * end with the same tables, columns and seeded ConfigInfo and IdGenerator rows. Steps rely on
 * earlier ones, such as columns added to ImageInfo and updates of rows inserted at step 5, so they
 * must run in ascending order.
 */
package com.example.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBase extends SQLiteOpenHelper {

	/**
	 * Target schema version given to SQLiteOpenHelper; raising it makes the platform call
	 * onUpgrade with the stored version, so each new value needs a matching case there.
	 */
	private static final int Version=13;
	private static final String dbname="Material_DB";
	/**
	 * Takes the file name, factory and version from the caller instead of dbname and Version; the
	 * migration steps still come from onUpgrade.
	 */
	public DataBase(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	private static final String CONFIGINFO="create table ConfigInfo(id varchar(50) not null,"
			+ "ConfigName varchar(100),ConfigValue nvarchar(100))";
	private static final String FORMINFO="create table FormInfo(Guid varchar(50) not null,"+
	"FormId varchar(100),Title nvarchar(200),Ver integer,XmlNodeName nvarchar(100),AppId varchar(50))";
			
	private static final String ELEMENTINFO="create table ElementInfo(Guid varchar(50) not null,"+
	"ElementId varchar(100),Title nvarchar(200),XmlNodeName nvarchar(100),Type varchar(50),Description nvarchar(200),"+
	"Splitchar varchar(50),FormGuid varchar(50),OrderId integer)";
	
	private static final String OPTIONINFO="create table Optioninfo(Guid varchar(50) not null,"+
	"OptionName nvarchar(100),OptionTitle nvarchar(200),OrderId integer,ElementGuid varchar(50),"+
	"ForeignKey varchar(50))";
	
	private static final String IMAGEINFO="create table ImageInfo(Guid varchar(50) not null,"+
	"TakePerson nvarchar(20),MaterialType varchar(50),MaterialGuiD varchar(50),Work nvarchar(50),"+ 
	"ImagePath varchar(100),Latitude varchar(20),Longitude varchar(20),TakeTime datetime,"+
	"Sequence integer,IsSend integer)";
	private static final String IMAGEINFO_V4="alter table ImageInfo ADD COLUMN WitnessType VARCHAR";
	
	/**
	 * Seed rows with fixed ids; the version 6 statements find them by these ids and change only
	 * ConfigValue.
	 */
	private static final String CONFIGINFO_V5_1="insert into ConfigInfo (id,ConfigName,ConfigValue) values("+
	"'0FE253B3-FD5C-4A1A-AC60-CEA46FE67270','Address','http://203.0.113.10:8015')";
	private static final String CONFIGINFO_V5_2="insert into ConfigInfo (id,ConfigName,ConfigValue) values("+
	"'B1A63452-671B-47F9-A250-4E103CE415E6','PicAddress','http://203.0.113.10:8013')";
	private static final String CONFIGINFO_V6_1="update ConfigInfo set ConfigValue='http://pt.server.example:8007' where id='0FE253B3-FD5C-4A1A-AC60-CEA46FE67270'";
	private static final String CONFIGINFO_V6_2="update ConfigInfo set ConfigValue='http://pt.server.example:8081' where id='B1A63452-671B-47F9-A250-4E103CE415E6'";
	
	private static final String WITNESSSAMPLE="create table WitnessSample(Guid varchar(50),"+
	"ProjectId varchar(50),WitnessType integer,MaterialType varchar(50),"+
	"Work nvarchar(50),SampleData VARCHAR,Version integer,WitnessPerson nvarchar)";
	
	private static final String IDGENERATOR_7="create table IdGenerator(Name varchar(50) not null,"
			+ "Id varchar(50))";
	/**
	 * Inserts the single starting row for the PhotoImageId name.
	 */
	private static final String IDGENERATOR_7_Init="insert into IdGenerator(Name,Id)"
			+ " values('PhotoImageId','07ca3dec-b674-41d0-af9e-9c37583b08bb');";
	//更新数据库到8
	private static final String IMAGEINFO_V8_1="alter table ImageInfo ADD COLUMN Md5 varchar(50)";
	private static final String IMAGEINFO_V8_2="alter table ImageInfo ADD COLUMN OwnerGuid varchar(50)";
	
	//更新数据库到10
	private static final String IMAGEINFO_V10_1="alter table ImageInfo ADD COLUMN IsChecked integer";
	
	//更新数据库到11
	private static final String IMAGEINFO_V11_1="alter table ImageInfo ADD COLUMN DataGuid varchar(50)";
	
	//更新数据库到12
	private static final String IMAGEINFO_V12="alter table ImageInfo ADD COLUMN Type integer";
	
	//更新数据库到13
	private static final String IMAGEINFOOWNER_V13_1="create table ImageInfoOwner(ImageInfoGuid varchar(50),"
			+ "OwnerGuid varchar(50))";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CONFIGINFO);
		db.execSQL(FORMINFO);
		db.execSQL(ELEMENTINFO);
		db.execSQL(OPTIONINFO);
		db.execSQL(IMAGEINFO);
		// Treats the fresh tables as version 2, so the loop replays cases 3 through 13; ImageInfo
		// must be created first because later steps only add columns to it.
		onUpgrade(db,2,Version);
	}

	//每更新一次必须做两件事，1、新加一个case；2、更新版本号;3、新版本更新的代码增加到该方法
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs each version after oldVersion up to newVersion inclusive; for example an upgrade
		// from 8 to 13 runs cases 10, 11, 12 and 13, while 9 matches no case and does nothing.
		for(int i=oldVersion+1;i<=newVersion;i++){
			switch(i){
			case 3:
				db.execSQL(WITNESSSAMPLE);
				break;
			case 4:
				db.execSQL(IMAGEINFO_V4);
				break;
			case 5:
				db.execSQL(CONFIGINFO_V5_1);
				db.execSQL(CONFIGINFO_V5_2);
				break;
			case 6:
				db.execSQL(CONFIGINFO_V6_1);
				db.execSQL(CONFIGINFO_V6_2);
				break;
			case 7:
				db.execSQL(IDGENERATOR_7);
				db.execSQL(IDGENERATOR_7_Init);
				break;
			case 8:
				db.execSQL(IMAGEINFO_V8_1);
				db.execSQL(IMAGEINFO_V8_2);
				break;
			case 10:
				db.execSQL(IMAGEINFO_V10_1);
				break;
			case 11:
				db.execSQL(IMAGEINFO_V11_1);
				break;
			case 12:
				db.execSQL(IMAGEINFO_V12);
				break;
			case 13:
				db.execSQL(IMAGEINFOOWNER_V13_1);
				break;
			}
		}
	}

	/**
	 * Opens or creates the file named by dbname at schema version Version.
	 */
	public DataBase(Context context) {
		super(context, dbname, null, Version);
	}

}

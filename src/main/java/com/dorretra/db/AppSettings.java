/*
 * Stores process-wide settings in a Java properties file inside a setup folder on external
 * storage. getInstance first recomputes the folder paths; the private constructor then creates the
 * setup, .nomedia and media folders and loads or seeds the file. The instance is cached until
 * reset clears it. Settings are read and changed in memory and reach disk only through
 * saveProperties.
 */
package com.dorretra.db;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class AppSettings {
	

	private Context context = null;
	private static AppSettings instance = null;
	
	// path
	public static String setupDirPath = Environment.getExternalStorageDirectory().toString() + "/ratpoison_setup/";
	private static String nomediaDirPath = Environment.getExternalStorageDirectory().toString() + "/ratpoison_setup/.nomedia";
	public static String mediaDirPath = Environment.getExternalStorageDirectory().toString() + "/ratpoison_media/";
	
	/**
	 * Static, so it reflects the most recently constructed instance.
	 */
	private static boolean directoriesReady = true; // Save directories
	
	private final String propertiesFileName = "rat.properties";
	private File setupDir = null;
	private File nomediaDir = null;
	private File mediaDir = null;
	
	private File propertiesFile = null;
	private FileInputStream propertiesInput = null;
	private FileOutputStream propertiesOutput = null;
	
	private Properties properties = null;
	
	// [ constructor ]
	private AppSettings(Context context)
	{
		this.context = context;
		setupDir = new File(setupDirPath);
		nomediaDir = new File(nomediaDirPath);
		mediaDir = new File(mediaDirPath);
		try
		{
			// The folders are created in order, with setup before its .nomedia child. The first
			// failure skips the rest and sets directoriesReady to false, but construction still
			// goes on to the properties file.
			if(!setupDir.exists()){
				if(!setupDir.mkdir()) throw new Exception("failM to creat setup diractory");
			}
			if(!nomediaDir.exists()){
				if(!nomediaDir.mkdir()) throw new Exception("failM to creat setup/.nomedia diractory");
			}
			if(!mediaDir.exists()){
				if(!mediaDir.mkdir()) throw new Exception("fail to creat media diractory");
			}
			directoriesReady = true;
		}catch(Exception e){
			e.printStackTrace();
			directoriesReady = false;
		}
				
		propertiesFile = new File(setupDirPath + propertiesFileName);
		properties = new Properties();
		try
		{
			// A new file is loaded while still empty, then given a media_dir entry pointing at the
			// media folder and written out at once.
			if(!propertiesFile.exists())
			{
				propertiesFile.createNewFile();
				propertiesInput = new FileInputStream(propertiesFile);
				propertiesOutput = new FileOutputStream(propertiesFile , true);
				properties.load(propertiesInput);
				properties.setProperty("media_dir", mediaDirPath);
				saveProperties("default value");
			}
			else
			{
				propertiesInput = new FileInputStream(propertiesFile);
				propertiesOutput = new FileOutputStream(propertiesFile , true);
				properties.load(propertiesInput);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	// [ end constructor ]

	// [ Singleton control ]
	public static synchronized AppSettings getInstance(Context context)
	{
		if(instance == null)
		{
			// Paths are recomputed before construction so a new instance uses the current external
			// storage root.
			refreshPaths(context);
			instance = new AppSettings(context);
		}
		return instance;
	}
	/**
	 * Rebuilds all three public static paths from the storage root each time it is called.
	 */
	public static void refreshPaths(Context context){
		setupDirPath = Environment.getExternalStorageDirectory().toString() + "/ratpoison_setup/";
		nomediaDirPath = Environment.getExternalStorageDirectory().toString() + "/ratpoison_setup/.nomedia";
		mediaDirPath = Environment.getExternalStorageDirectory().toString() + "/ratpoison_media/";
	}
	// [ end Singleton control ]

	// [ Get parameter from properties file ]
	public String getSetting(String key)
	{
		// A missing key is stored as "yes" and returned, so any unknown setting reads as "yes" and
		// is written with the next save.
		if(properties.getProperty(key) == null) properties.setProperty(key, "yes");
		return properties.getProperty(key);
	}
	public synchronized void reset()
	{
		// Drops only the cached instance; the next getInstance call recreates the folders and
		// reloads the file.
		instance = null;
	}
	// [ end Get parameter from properties file ]


	public void setSetting(String key , String value)
	{
		properties.setProperty(key, value);
	}
	
	public String getSetupDirPath(){
		return setupDirPath;
	}

	public void saveProperties(String comment)
	{
		// Errors are printed and swallowed, so callers get no signal about whether the write
		// succeeded.
		try{properties.save(propertiesOutput, null);}catch(Exception e){e.printStackTrace();}
	}
	public boolean isDirectoriesReady(){
		return directoriesReady;
	}
}

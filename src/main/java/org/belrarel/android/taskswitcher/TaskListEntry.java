/*
 * Holds one task's details for the task list and carries them across a Parcel. writeToParcel and
 * readFromParcel must keep the same field order, because a Parcel stores values in sequence with
 * no keys. The icon is never written, so an entry rebuilt from a Parcel has a null icon.
 */
package org.belrarel.android.taskswitcher;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public final class TaskListEntry implements Parcelable 
{
	int id;
	String label;
	ComponentName topActivity;
	ComponentName baseActivity;
	ApplicationInfo applicationInfo;
	Drawable icon;
	Bitmap thumbnail;
	ActivityManager.RunningTaskInfo runningTaskInfo;
	boolean running;
	boolean removed;
	boolean ignored;
	/**
	 * Holds one of the ORIENTATION_ constants below.
	 */
	int orientation;
	
	public static final int ORIENTATION_UNKNOWN		= 0;
	public static final int ORIENTATION_PORTRAIT	= 1;
	public static final int ORIENTATION_LANDSCAPE	= 2;
	public static final int ORIENTATION_SQUARE		= 3;
    
	/**
	 * Only id is set; the other fields keep Java defaults: null, false, and 0, which is
	 * ORIENTATION_UNKNOWN.
	 */
	public TaskListEntry(int id) 
	{
		this.id = id;
	}
	
	public TaskListEntry(Parcel in) 
	{
		readFromParcel(in);
	}	
	
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * Every object field except icon must be set before writing, since each one writes itself
	 * through its own writeToParcel call. Booleans are written as 1 or 0.
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeString(label);
		dest.writeInt(running ? 1 : 0);
		dest.writeInt(removed ? 1 : 0);
		dest.writeInt(ignored ? 1 : 0);
		dest.writeInt(orientation);
		topActivity.writeToParcel(dest, flags);
		baseActivity.writeToParcel(dest, flags);
		applicationInfo.writeToParcel(dest, flags);
		runningTaskInfo.writeToParcel(dest, flags);
		thumbnail.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<TaskListEntry> CREATOR
	= new Parcelable.Creator<TaskListEntry>() 
	{
		public TaskListEntry createFromParcel(Parcel in) 
		{
			return new TaskListEntry(in);
		}

		public TaskListEntry[] newArray(int size) 
		{
			return new TaskListEntry[size];
		}
	};

	public void readFromParcel(Parcel in) 
	{
		id = in.readInt();
		label = in.readString();
		// Any nonzero value reads as true, which matches the 1/0 values written above.
		running = (in.readInt() != 0);
		removed = (in.readInt() != 0);
		ignored = (in.readInt() != 0);
		orientation = in.readInt();
		topActivity = ComponentName.CREATOR.createFromParcel(in);
		baseActivity = ComponentName.CREATOR.createFromParcel(in);
		applicationInfo = ApplicationInfo.CREATOR.createFromParcel(in);
		runningTaskInfo = ActivityManager.RunningTaskInfo.CREATOR.createFromParcel(in);
		thumbnail = Bitmap.CREATOR.createFromParcel(in);
		// The icon is not carried in the Parcel and stays null until it is set again.
		icon = null;
	}    
}

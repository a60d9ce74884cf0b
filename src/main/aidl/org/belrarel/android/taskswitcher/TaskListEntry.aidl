package org.belrarel.android.taskswitcher;

parcelable TaskListEntry;

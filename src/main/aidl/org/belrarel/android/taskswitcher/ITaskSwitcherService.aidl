package org.belrarel.android.taskswitcher;

import org.belrarel.android.taskswitcher.TaskListEntry;

interface ITaskSwitcherService {
	List<TaskListEntry> getTasks();
	void removeTask(int id);
	void showSystemOverlay();
	void hideSystemOverlay();
}

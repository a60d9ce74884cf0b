/*
 * Shows a modal list of the activities that answer the home (MAIN + HOME) intent, minus this app's
 * own, and records the tapped entry as an explicit intent. onCreate builds the query intent and
 * filters the results. It wraps them in ResolveInfoAdapter and puts the list into the content
 * panel of the alert_dialog layout. A tap stores the resolved intent in mSelectedIntent and
 * dismisses the dialog, so callers read getSelectedIntent from an OnDismissListener. The value
 * stays null if the dialog is dismissed without a tap.
 */
package org.belrarel.android.taskswitcher;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ChooseLauncherDialog extends Dialog {
	private Intent mSelectedIntent = null;
	
	public ChooseLauncherDialog(Context context) {
        super(context, android.R.style.Theme_Dialog);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Context context = getContext();
    	// Window features must be requested before setContentView below, or the platform throws.
    	// The title is hidden because the layout carries its own alertTitle.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancel disabled the back key does not dismiss the dialog; the item click handler
        // calls dismiss().
        setCancelable(false);
        
        // Build list of launcher applications, excluding this one
        final Intent targetIntent = new Intent(Intent.ACTION_MAIN);
        targetIntent.addCategory(Intent.CATEGORY_HOME);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infoList = pm.queryIntentActivities(targetIntent, 0);
        
        // Walks from the end so that remove(i) only shifts entries already visited. For [A, self,
        // B], i=2 keeps B, i=1 removes self, and i=0 still finds A at its unchanged index.
        int i = infoList.size() - 1;
        while (i >= 0) {
            ActivityInfo activityInfo = infoList.get(i).activityInfo;
            if (TextUtils.equals(context.getPackageName(), activityInfo.packageName)) {
            	infoList.remove(i);
            }
            i--;
        }
        
        // Create list view with adapter
        ListView listView = new ListView(context, null, android.R.style.Widget_ListView_White);
        final ResolveInfoAdapter adapter = new ResolveInfoAdapter(context, infoList);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
        listView.setCacheColorHint(context.getResources().getColor(android.R.color.background_light));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				ResolveInfo info = adapter.getItem(pos);
				// Built from targetIntent, so the stored intent carries MAIN and HOME together
				// with the chosen component.
				mSelectedIntent = IntentList.getResolvedIntent(targetIntent, info);
				dismiss();
			}
		});
        
        // Retrieve view references
        setContentView(R.layout.alert_dialog);
        // Any of these views may be absent from the layout, hence the null checks below.
        final View buttonPanel = findViewById(R.id.buttonPanel);
        final TextView alertTitle = (TextView) findViewById(R.id.alertTitle);
        final ViewGroup contentPanel = (ViewGroup) findViewById(R.id.contentPanel);
        final ViewGroup customPanel = (ViewGroup) findViewById(R.id.customPanel);
        
        // Setup view and layout
        if (alertTitle != null) {
        	alertTitle.setText(R.string.choose_launcher);
        }
        
        if (buttonPanel != null) {
        	buttonPanel.setVisibility(View.GONE);
        }
        
		if (customPanel != null) {
			customPanel.setVisibility(View.GONE);
		}
		
		if (contentPanel != null) {
			// The layout's own children are cleared so the list is the only content.
			contentPanel.removeAllViews();
			contentPanel.addView(listView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			contentPanel.setBackgroundResource(android.R.drawable.screen_background_light);
		}
    }
    
    public Intent getSelectedIntent() {
    	return mSelectedIntent;
    }
    
    /**
     * Non-static so that getView can reach the dialog's getLayoutInflater().
     */
    private class ResolveInfoAdapter extends ArrayAdapter<ResolveInfo> {
        
        public ResolveInfoAdapter(Context context, List<ResolveInfo> resolveInfos) {
            super(context, R.layout.choose_activity_list_item, resolveInfos);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // convertView is a recycled row; a new one is inflated only when none is given.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.choose_activity_list_item, null);
            }
            ResolveInfo info = getItem(position);
            
            ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            TextView text2 = (TextView) view.findViewById(android.R.id.text2);
            
            // Icon and label are loaded from the package manager on each bind, not cached.
            PackageManager pm = getContext().getPackageManager();
            if (icon != null) {
            	icon.setImageDrawable(info.loadIcon(pm));
            }
            if (text1 != null) {
            	text1.setText(info.loadLabel(pm));
            }
            if (text2 != null) {
            	// Hidden on every bind, so recycled rows never show a second line.
            	text2.setVisibility(View.GONE);
            }
            
            return view;
        }
    }
}

/*
 * Shows an about screen: the activity puts up the fragment_stack layout and adds an AboutFragment
 * into its container. The fragment looks up this app's label and version name from the
 * PackageManager in onCreate. In onCreateView it writes them, with the about string, into the
 * about layout. The looked-up values are kept in static fields, so onCreate has to run before
 * onCreateView reads them.
 */
package com.ru426.android.smart_url_lite;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class About extends FragmentActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	/** Setting content view of the activity */
        setContentView(R.layout.fragment_stack);
        
        Fragment newFragment = new AboutFragment();
        
        // The fragment goes into the R.id.simple_fragment container of the fragment_stack layout,
        // unless one was restored there after a rotation.
        if (savedInstanceState == null) {
        	getSupportFragmentManager().beginTransaction().add(R.id.simple_fragment, newFragment).commit();
        }
        
    }
    
    public static class AboutFragment extends Fragment {
        
    	/**
    	 * These static fields are shared by every AboutFragment instance, and each onCreate
    	 * overwrites them with the same package's data.
    	 */
    	static String packegeName;
    	static ApplicationInfo applicationInfo;
    	static String applicationName;
    	static PackageInfo packageInfo;
    	
        @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			packegeName = getActivity().getPackageName();
			
			
			// On NameNotFoundException the trace is printed and packageInfo keeps whatever it held
			// before, which is null on a first run.
			try {
				packageInfo = getActivity().getPackageManager().getPackageInfo(packegeName,PackageManager.GET_META_DATA);
			} catch (NameNotFoundException e2) {
				e2.printStackTrace();
			}
			
			try {
				// Flag 0 asks for the plain ApplicationInfo. As above, a failed lookup leaves
				// applicationInfo at its previous value, which the label lookup on the next line
				// then uses.
				applicationInfo = getActivity().getPackageManager().getApplicationInfo(packegeName, 0);
			} catch (NameNotFoundException e1) {
				e1.printStackTrace();
			}
			// getApplicationLabel returns a CharSequence, and the cast assumes it is a String.
			applicationName = (String) getActivity().getPackageManager().getApplicationLabel(applicationInfo);
	
			
		}

		@Override
         public View onCreateView(
                         LayoutInflater inflater,
                         ViewGroup container,
                         Bundle savedInstanceState) {
	
				View v = inflater.inflate(R.layout.about,container,false);
				
				//TextView
				TextView tv_name = (TextView) v.findViewById(R.id.app_name);
				tv_name.setText(applicationName);
				
				TextView tv_version = (TextView) v.findViewById(R.id.version);
				// For a versionName of "1.2" this shows "version 1.2".
				tv_version.setText("version " +packageInfo.versionName);
				
				TextView tv = (TextView) v.findViewById(R.id.text);
				tv.setText(getActivity().getString(R.string.about));
	                
				
					
                return v;
        }
    }
	
}

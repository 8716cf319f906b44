/*
 * Lists the maker's other apps (the family_apps array); a tap opens that app's store page through
 * IntentHelper.openMarketApp.
 */
package com.solvoza.charginganimation.marketing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvoza.charginganimation.IntentHelper;
import com.solvoza.charginganimation.R;

/**
 * Each row of the list is one family_apps string shown as it stands, and a tap passes that same
 * string to IntentHelper.openMarketApp.
 */
public class BhanuFamilyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_apps);

        // apps is final so the click listener below can read it; the adapter and the listener
        // share this one array.
        final String[] apps = getResources().getStringArray(R.array.family_apps);
        ListView list = (ListView) findViewById(R.id.listFamilyApps);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, apps));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes apps directly because the adapter was built from this array
                // with no rows added, so row n of the list is apps[n].
                IntentHelper.openMarketApp(apps[position], BhanuFamilyActivity.this);
            }
        });
    }
}

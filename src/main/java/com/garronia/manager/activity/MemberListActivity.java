package com.garronia.manager.activity;

import android.os.Bundle;

import com.garronia.manager.R;
import com.garronia.manager.fragment.MemberListFragment;
import com.garronia.manager.my.AbstractActivity;

/**
 * Hosts the member search; the fragment sets the picked room and user as this activity's result
 * and finishes it.
 */
public class MemberListActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new MemberListFragment()).commit();
        }
    }
}

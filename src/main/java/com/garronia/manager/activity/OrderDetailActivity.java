package com.garronia.manager.activity;

import android.os.Bundle;

import com.garronia.manager.R;
import com.garronia.manager.fragment.OrderDetailFragment;
import com.garronia.manager.my.AbstractActivity;

/**
 * Hosts OrderDetailFragment for the order in the "order_uuid" extra.
 */
public class OrderDetailActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        if (savedInstanceState == null) {
            OrderDetailFragment fragment = new OrderDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}

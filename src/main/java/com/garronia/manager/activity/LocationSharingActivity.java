package com.garronia.manager.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garronia.manager.R;
import com.garronia.manager.my.AbstractActivity;

import java.io.IOException;
import java.util.List;

/**
 * Shows the device's last known location as an address and returns it to the caller as "address",
 * "latitude" and "longitude".
 */
public class LocationSharingActivity extends AbstractActivity {
    private static final int REQUEST_PERMISSION_LOCATION = 1003;

    private TextView mLblAddress;
    private Button mBtnShare;
    private Location mLocation;
    private String mAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_sharing);

        mLblAddress = (TextView) findViewById(R.id.lblAddress);
        mBtnShare = (Button) findViewById(R.id.btnShare);
        mBtnShare.setEnabled(false);

        mBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("address", mAddress);
                intent.putExtra("latitude", mLocation.getLatitude());
                intent.putExtra("longitude", mLocation.getLongitude());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            _getLocation();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQUEST_PERMISSION_LOCATION) return;

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            _getLocation();
        } else {
            simpleAlert(getString(R.string.location_unavailable));
        }
    }

    /**
     * GPS first, then the network provider; the address is looked up off the main thread, since
     * the geocoder may go to the network.
     */
    private void _getLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (mLocation == null) {
            mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if (mLocation == null) {
            simpleAlert(getString(R.string.location_unavailable));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final String address = _addressOf(mLocation);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAddress = address;
                        mLblAddress.setText(address);
                        mBtnShare.setEnabled(true);
                    }
                });
            }
        }).start();
    }

    /**
     * The first address line, or "latitude,longitude" when the geocoder knows no address.
     */
    private String _addressOf(Location location) {
        try {
            List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return location.getLatitude() + "," + location.getLongitude();
    }
}

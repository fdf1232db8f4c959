/*
 * Lists the point packages, sends a tapped one to Billing, and reports a completed purchase to the
 * server through charge_point. The balance is fetched on open and again after each attempt,
 * including failed ones.
 */
package com.galbeto.whatsup.facechat.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.R;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import billing.Billing;

/**
 * Buys a point package. The choice goes to the billing service; only a completed purchase is
 * charged to the member (charge_point with the purchase's json and signature).
 */
public class PaymentActivity extends AppCompatActivity {

    private static final String TAG = "mk_";

    /**
     * The three arrays are parallel by index: row 1 is product point_3000, credits "3000" points
     * and shows the 4.99 USD text. All three must keep the same order and length.
     */
    private static final String[] PRODUCT_IDS = {"point_1000", "point_3000", "point_5000", "point_10000"};
    private static final String[] PACKAGE_POINTS = {"1000", "3000", "5000", "10000"};
    private static final String[] PACKAGE_TEXTS = {
            "1000 points - 1.99 USD",
            "3000 points - 4.99 USD",
            "5000 points - 7.99 USD",
            "10000 points - 14.99 USD"};

    private TextView txtPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        txtPoint = (TextView) findViewById(R.id.payment_point);
        ListView packageList = (ListView) findViewById(R.id.payment_list);
        TextView btnClose = (TextView) findViewById(R.id.payment_close);

        // Rows come from PACKAGE_TEXTS, so the clicked position indexes straight into PRODUCT_IDS
        // and PACKAGE_POINTS.
        packageList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, PACKAGE_TEXTS));
        packageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                buy(position);
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showPoint();
    }

    private void buy(int position) {
        // A null purchase is treated as not completed, so no charge request is sent.
        Billing.Purchase purchase = Billing.purchase(PRODUCT_IDS[position]);
        if (purchase == null) {
            Log.d(TAG, "purchase not completed : " + PRODUCT_IDS[position]);
            Toast.makeText(this, "Payment was not completed.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put("id", SharedPrefsHelper.getInstance().getQbUser().getLogin());
            // The purchase's json and signature go with the request, and points count as charged
            // only when the response code is "success".
            param.put("paycheck", "Y");
            param.put("point", PACKAGE_POINTS[position]);
            param.put("json", purchase.getJson());
            param.put("signature", purchase.getSignature());
            ServerConnectoer conn = new ServerConnectoer();
            String result = conn.chargePoint(param);
            Log.d(TAG, "charge point [" + result + "]");
            if (new JSONObject(result).getString("code").equals("success")) {
                Toast.makeText(this, "Points charged", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Points could not be charged.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "charge point error", e);
            Toast.makeText(this, "Points could not be charged.", Toast.LENGTH_SHORT).show();
        }
        // Refreshed even after a failed charge, so the shown balance follows the server's.
        showPoint();
    }

    private void showPoint() {
        try {
            ServerConnectoer conn = new ServerConnectoer();
            String result = conn.getPoint(SharedPrefsHelper.getInstance().getQbUser().getLogin());
            JSONObject obj = new JSONObject(result);
            // On any failure, the previous balance text stays shown.
            txtPoint.setText(obj.getString("point").trim());
        } catch (Exception e) {
            Log.e(TAG, "get point error", e);
        }
    }
}

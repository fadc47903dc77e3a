/*
 * Inflates the purchase screen, fills in the limits text, and starts two BillingManager
 * connections. One connection asks for the price and the other checks for a premium purchase.
 * Views are looked up through the hosting activity, and nothing beyond inflation happens while the
 * fragment is detached.
 */
package com.evrador.ui.buy;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evrador.R;
import com.evrador.controller.BillingManager;

public class BuyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_buy, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        Activity activity = getActivity();
        if (activity != null){
            BillingManager billingManager = BillingManager.getInstance();
            TextView addToAnkiLimits = activity.findViewById(R.id.add_to_anki_limits);
            // The two format placeholders of buy_add_to_anki_ads are filled with 3 and 5, in that
            // order.
            String text = getResources().getString(R.string.buy_add_to_anki_ads, 3, 5);
            addToAnkiLimits.setText(text);
            // The price request passes true and the purchase check passes false as the last
            // argument.
            billingManager.startConnection(activity, BillingManager.ConnectionAction.GET_PRICE, true);
            billingManager.startConnection(activity, BillingManager.ConnectionAction.CHECK_PREMIUM_PURCHASE, false);
        }
    }
}
